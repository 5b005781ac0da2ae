/*
 * Collects throughput samples into quarter-hour bins and, when a bin ends, turns each sample list
 * into one high-percentile representative value, written as one result per cellular operator.
 * addMeasurementPoint spots a change of day, hour or quarter in the sample time, flushes the
 * finished bin through calculateResult and then resets the lists through initializeBuckets before
 * storing the new sample. WiFi samples share one pair of lists, while mobile samples go to a
 * NetworkBucketList keyed by MCC and MNC and split by 2G, 3G and 4G. The whole object is
 * Java-serialized to URL-safe Base64 and saved in settings at regular points, so an unfinished bin
 * can be restored with loadFromBase64.
 */
package com.alvonia.insight.trafficanalyzer;

import android.util.Base64;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.results.TrafficThroughputResult;
import com.alvonia.insight.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class RepresentativeValueBucketList implements Serializable {

    /**
     * Saved strings carry this UID, so changing it makes older saved state fail to deserialize,
     * and loadFromBase64 then returns null.
     */
    private static final long serialVersionUID = 4750545347470866960L;

    private final static boolean DEBUG = false;

    private final static String TAG = RepresentativeValueBucketList.class
            .getSimpleName();

    /**
     * A mobile list with fewer samples than this gets no representative value or sample count,
     * leaving those result fields at their defaults; the WiFi values have no such minimum.
     */
    private final static int MINIMUM_BUCKET_SIZE = 10;

    /**
     * Holds one bucket of mobile throughput measurements per cellular
     * network.
     */

    @SuppressWarnings("unused")
    private class NetworkBucketList implements Serializable {

        /**
         * NetworkBucketList and NetworkBucket are inner classes, so serializing them also writes
         * their enclosing instances; this works because every enclosing class is Serializable too.
         */
        private static final long serialVersionUID = -817791208817300064L;

        /*
         * Internal list of buckets for each available cellular network. Each
         * bucket is associated with a combination of MCC and MNC codes.
         */

        private ArrayList<NetworkBucket> mListNetworkBuckets;

        public NetworkBucketList() {

            // Grows by one entry per distinct MCC and MNC pair seen in the current bin and is
            // replaced, not cleared, by initializeBuckets.
            mListNetworkBuckets = new ArrayList<NetworkBucket>();

        }

        /**
         * Returns all available buckets.
         */

        public NetworkBucket[] getAllBuckets() {

            // calculateResult iterates this array snapshot to build one result per operator.
            return mListNetworkBuckets
                    .toArray(new NetworkBucket[mListNetworkBuckets.size()]);

        }

        /**
         * Adds a network quality measurement entry to the corresponding bucket
         * (matched by MCC and MNC) in the internal list.
         * 
         * @param mcc
         * @param mnc
         * @param throughputRateRx
         * @param throughputRateTx
         * @param generation
         * @param mobileBytesInWindowRx
         * @param mobileBytesInWindowTx
         */

        public void add(String mcc, String mnc, long throughputRateRx,
                long throughputRateTx, NetworkGenerations generation,
                long mobileBytesInWindowRx, long mobileBytesInWindowTx) {

            // getBucket never returns null; an operator seen for the first time gets a new empty
            // bucket here.
            NetworkBucket bucket = getBucket(mcc, mnc);

            bucket.add(throughputRateRx, throughputRateTx, generation,
                    mobileBytesInWindowRx, mobileBytesInWindowTx);

        }

        /**
         * Returns a bucket matching a MCC and MNC combination or creates a new
         * one otherwise.
         * 
         * @param mcc
         * @param mnc
         */

        private NetworkBucket getBucket(String mcc, String mnc) {

            for (int i = 0; i < mListNetworkBuckets.size(); i++) {

                NetworkBucket bucket = mListNetworkBuckets.get(i);

                // Both codes must match, so MCC "310" with MNC "260" and MCC "310" with MNC "410"
                // end up in separate buckets, found by a linear scan.
                if (bucket.MCC.equals(mcc) && bucket.MNC.equals(mnc)) {

                    return bucket;

                }

            }

            NetworkBucket bucket = new NetworkBucket();
            bucket.MCC = mcc;
            bucket.MNC = mnc;
            mListNetworkBuckets.add(bucket);

            return bucket;

        }

        /**
         * Stores network quality measurement values for a specific mobile
         * network identified by a MCC and MNC combination.
         * 
         */

        private class NetworkBucket implements Serializable {

            private static final long serialVersionUID = -8917639301942662932L;

            public String MCC;
            public String MNC;

            /**
             * Byte totals for this operator over the current bin, summed from every sample added,
             * whatever its generation or rate.
             */
            public long mobileBytesRx;
            public long mobileBytesTx;

            /**
             * One list per direction and generation, holding only positive rates in bits per
             * second; calcRv later sorts them in place.
             */
            public ArrayList<Long> bucketMobileRx2G;
            public ArrayList<Long> bucketMobileRx3G;
            public ArrayList<Long> bucketMobileRx4G;
            public ArrayList<Long> bucketMobileTx2G;
            public ArrayList<Long> bucketMobileTx3G;
            public ArrayList<Long> bucketMobileTx4G;

            public NetworkBucket() {

                MCC = "";
                MNC = "";

                bucketMobileRx2G = new ArrayList<Long>();
                bucketMobileRx3G = new ArrayList<Long>();
                bucketMobileRx4G = new ArrayList<Long>();
                bucketMobileTx2G = new ArrayList<Long>();
                bucketMobileTx3G = new ArrayList<Long>();
                bucketMobileTx4G = new ArrayList<Long>();

                mobileBytesRx = 0;
                mobileBytesTx = 0;

            }

            /**
             * Adds a measurement to the bucket lists of the given network
             * generation and sums up the transferred mobile bytes.
             * 
             * @param throughputRateRx
             * @param throughputRateTx
             * @param generation
             * @param mobileBytesInWindowRx
             * @param mobileBytesInWindowTx
             */

            public void add(long throughputRateRx, long throughputRateTx,
                    NetworkGenerations generation, long mobileBytesInWindowRx,
                    long mobileBytesInWindowTx) {

                // Any generation other than these three stores no rates, but its bytes are still
                // summed below.
                if (generation == NetworkGenerations.Gen2) {

                    // Zero rates are skipped so that seconds without traffic do not count toward
                    // the percentile.
                    if (throughputRateRx > 0) {

                        bucketMobileRx2G.add(throughputRateRx);

                    }

                    if (throughputRateTx > 0) {

                        bucketMobileTx2G.add(throughputRateTx);

                    }

                } else if (generation == NetworkGenerations.Gen3) {

                    if (throughputRateRx > 0) {

                        bucketMobileRx3G.add(throughputRateRx);

                    }

                    if (throughputRateTx > 0) {

                        bucketMobileTx3G.add(throughputRateTx);

                    }

                } else if (generation == NetworkGenerations.Gen4) {

                    if (throughputRateRx > 0) {

                        bucketMobileRx4G.add(throughputRateRx);

                    }

                    if (throughputRateTx > 0) {

                        bucketMobileTx4G.add(throughputRateTx);

                    }

                }

                // Added even when neither rate was stored.
                mobileBytesRx += mobileBytesInWindowRx;
                mobileBytesTx += mobileBytesInWindowTx;

            }

        }

    }

    /**
     * Holds 1 to 4 once a bin is open; 0 means no bin has started, so the first sample always
     * counts as a change.
     */
    private int mCurrentQuarter = 0;

    private int mCurrentHour = 0;
    private int mCurrentDay = 0;
    /**
     * Stays 0 until the first bin opens, which calculateResult uses to skip the very first flush.
     */
    private int mCurrentYear = 0;
    private int mCurrentMonth = 0;
    /**
     * Offset captured at the start of the bin and passed on to the timestamp formatting of its
     * results.
     */
    private int mCurrentTimeZoneOffsetMillis = 0;

    /*
     * Current bucket instances for mobile and wifi networks
     */

    private NetworkBucketList mNetworkBucketList;

    /**
     * Null until initializeBuckets first runs, which calculateResult checks for.
     */
    private ArrayList<Long> mBucketWifiRx;
    private ArrayList<Long> mBucketWifiTx;

    /*
     * Temporary counters for received and sent data through the WiFi network
     * interface
     */

    private long mWifiBytesRx;
    private long mWifiBytesTx;

    /**
     * Created lazily on the first sample and serialized together with the rest of the object.
     */
    private Calendar mCalendar;

    /**
     * Counts mobile samples over the object's whole life and is never reset per bin; it is saved
     * with the object, so counting continues after a restore.
     */
    private int mCurrentMeasurementCounter = 0;

    /**
     * Adds a new incoming network quality measurement entry (i.e. downstream
     * and upstream speed) to this object.
     * 
     * @param timeInMillis
     * @param radioInfo
     * @param throughputRateWifiRx
     * @param throughputRateWifiTx
     * @param throughputRateMobileRx
     * @param throughputRateMobileTx
     * @param trafficBytesInWindowRxMobile
     * @param trafficBytesInWindowTxMobile
     * @param trafficBytesInWindowRxWifi
     * @param trafficBytesInWindowTxWifi
     */

   public void addMeasurementPoint(long timeInMillis, RadioInfo radioInfo, long throughputRateWifiRx, long throughputRateWifiTx, long throughputRateMobileRx, long throughputRateMobileTx, long trafficBytesInWindowRxMobile, long trafficBytesInWindowTxMobile, long trafficBytesInWindowRxWifi, long trafficBytesInWindowTxWifi) {

		if (mCalendar == null) {

			mCalendar = GregorianCalendar.getInstance();

		}

		mCalendar.setTimeInMillis(timeInMillis);

		final int currentDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		final int currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		// Maps minutes 0 to 14 to 1, 15 to 29 to 2, 30 to 44 to 3 and 45 to 59 to 4; minute 37
		// gives 37 / 15 + 1 = 3.
		final int currentQuarter = mCalendar.get(Calendar.MINUTE) / 15 + 1;

		final boolean changedHour = currentHour != mCurrentHour;
		final boolean changedDay = currentDay != mCurrentDay;
		final boolean changedQuarter = mCurrentQuarter != currentQuarter;

		// calculateResult must run before initializeBuckets and before the fields below change,
		// because it reads the finished bin's lists and time fields; in the other order the old
		// bin would be lost or stamped with the new time.
		if (changedDay | changedHour | changedQuarter) {
			calculateResult();
			initializeBuckets();

			mCurrentYear = mCalendar.get(Calendar.YEAR);
			// Calendar months are zero-based, so 1 is added to store 1 to 12.
			mCurrentMonth = mCalendar.get(Calendar.MONTH) + 1;
			// getOffset includes any daylight saving shift in force at this sample's time.
			mCurrentTimeZoneOffsetMillis = mCalendar.getTimeZone().getOffset(timeInMillis);

			mCurrentDay = currentDay;
			mCurrentHour = currentHour;
			mCurrentQuarter = currentQuarter;
		}

		// WiFi zero rates are skipped like mobile ones, while the WiFi bytes below are always
		// added.
		if (throughputRateWifiRx > 0) {
			mBucketWifiRx.add(throughputRateWifiRx);

		}

		if (throughputRateWifiTx > 0) {
			mBucketWifiTx.add(throughputRateWifiTx);
		}

		mWifiBytesRx += trafficBytesInWindowRxWifi;
		mWifiBytesTx += trafficBytesInWindowTxWifi;

		// A network type with no generation mapping drops the mobile rates and bytes and triggers
		// no save.
		NetworkGenerations generation = RadioController.getNetworkGeneration(radioInfo.NetworkType);
		if (generation != null) {

			mNetworkBucketList.add(radioInfo.MCC, radioInfo.MNC, throughputRateMobileRx, throughputRateMobileTx, generation,
					trafficBytesInWindowRxMobile, trafficBytesInWindowTxMobile);

			// The post-increment saves on the 1st, 6th, 11th and so on mobile sample, so at most
			// four samples since the last save can be lost.
			if (mCurrentMeasurementCounter++ % 5 == 0) {
				InsightCore.getInsightSettings().saveTrafficAnalyzerRPVL(toBase64String());
			}
		}
	}

   /**
    * Returns "" when serialization fails, which, once saved, makes TrafficAnalyzer start with a
    * new object next time.
    */
   private String toBase64String() {
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			oos.close();

			// These flags must match the ones used in loadFromBase64, or decoding fails.
			return Base64.encodeToString(baos.toByteArray(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns null on any failure, such as bad Base64, truncated data or a class mismatch; the
	 * caller then builds a new instance.
	 */
	public static RepresentativeValueBucketList loadFromBase64(String base64) {

		try {
			byte[] data = Base64.decode(base64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			RepresentativeValueBucketList bucketList = (RepresentativeValueBucketList) ois.readObject();
			ois.close();

			return bucketList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    private void initializeBuckets() {

        mBucketWifiRx = new ArrayList<Long>();
        mBucketWifiTx = new ArrayList<Long>();

        mWifiBytesRx = 0;
        mWifiBytesTx = 0;

        mNetworkBucketList = new NetworkBucketList();

    }

    /**
     * Calculates the result for the contained network quality measurement
     * entries.
     */

    private void calculateResult() {

        if (mCurrentYear == 0) {

            return;

        }

        // These null checks cover calls made before initializeBuckets has ever run.
        if (mNetworkBucketList == null) {

            return;

        }

        if (mBucketWifiRx == null) {

            return;

        }

        if (mBucketWifiTx == null) {

            return;

        }

        // Minutes are passed as 0, so TimestampBin marks the start of the hour, and the quarter is
        // carried separately in Quarter.
        String timestampBin = DateUtils.simpleFormatDateTime(mCurrentYear, mCurrentMonth, mCurrentDay,
            mCurrentHour, 0, 0, 0, true, mCurrentTimeZoneOffsetMillis);

        /*
         * Calculate wifi bucket
         */

        int rvWifiRxSamples = mBucketWifiRx.size();
        // The WiFi values are computed once and copied into each operator's result; when no
        // cellular bucket exists, no result is written and that bin's WiFi data is not stored.
        final long rvWifiRx = calcRv(mBucketWifiRx);

        int rvWifiTxSamples = mBucketWifiTx.size();
        final long rvWifiTx = calcRv(mBucketWifiTx);

        NetworkBucketList.NetworkBucket[] buckets = mNetworkBucketList.getAllBuckets();

        /*
         * For each bucket calculate a representative value for downstream and
         * upstream speed.
         */

        for (NetworkBucketList.NetworkBucket bucket : buckets) {

            // One result is built per operator bucket, all with the same bin time.
            TrafficThroughputResult trafficThroughputResult = new TrafficThroughputResult(
                    InsightCore.getInsightConfig().PROJECT_ID(),
                    InsightCore.getGUID());

            trafficThroughputResult.Day = mCurrentDay;
            trafficThroughputResult.Hour = mCurrentHour;
            trafficThroughputResult.Quarter = mCurrentQuarter;
            trafficThroughputResult.Month = mCurrentMonth;
            trafficThroughputResult.Year = mCurrentYear;
            trafficThroughputResult.TimestampBin = timestampBin;

            trafficThroughputResult.MCC = bucket.MCC;
            trafficThroughputResult.MNC = bucket.MNC;

            // A list with 9 samples is left out entirely, while one with 10 gets both its sample
            // count and its representative value.
            if (bucket.bucketMobileRx2G.size() >= MINIMUM_BUCKET_SIZE) {

                trafficThroughputResult.RvMobile2gRxSamples = bucket.bucketMobileRx2G
                        .size();
                trafficThroughputResult.RvMobile2gRx = calcRv(bucket.bucketMobileRx2G);

            }

            if (bucket.bucketMobileRx3G.size() >= MINIMUM_BUCKET_SIZE) {

                trafficThroughputResult.RvMobile3gRxSamples = bucket.bucketMobileRx3G
                        .size();
                trafficThroughputResult.RvMobile3gRx = calcRv(bucket.bucketMobileRx3G);

            }

            if (bucket.bucketMobileRx4G.size() >= MINIMUM_BUCKET_SIZE) {

                trafficThroughputResult.RvMobile4gRxSamples = bucket.bucketMobileRx4G
                        .size();
                trafficThroughputResult.RvMobile4gRx = calcRv(bucket.bucketMobileRx4G);

            }

            if (bucket.bucketMobileTx2G.size() >= MINIMUM_BUCKET_SIZE) {

                trafficThroughputResult.RvMobile2gTxSamples = bucket.bucketMobileTx2G
                        .size();
                trafficThroughputResult.RvMobile2gTx = calcRv(bucket.bucketMobileTx2G);

            }

            if (bucket.bucketMobileTx3G.size() >= MINIMUM_BUCKET_SIZE) {

                trafficThroughputResult.RvMobile3gTxSamples = bucket.bucketMobileTx3G
                        .size();
                trafficThroughputResult.RvMobile3gTx = calcRv(bucket.bucketMobileTx3G);

            }

            if (bucket.bucketMobileTx4G.size() >= MINIMUM_BUCKET_SIZE) {

                trafficThroughputResult.RvMobile4gTxSamples = bucket.bucketMobileTx4G
                        .size();
                trafficThroughputResult.RvMobile4gTx = calcRv(bucket.bucketMobileTx4G);

            }

            trafficThroughputResult.TrafficBytesRxMobile = bucket.mobileBytesRx;
            trafficThroughputResult.TrafficBytesTxMobile = bucket.mobileBytesTx;

            trafficThroughputResult.RvWifiRx = rvWifiRx;
            trafficThroughputResult.RvWifiRxSamples = rvWifiRxSamples;

            trafficThroughputResult.RvWifiTx = rvWifiTx;
            trafficThroughputResult.RvWifiTxSamples = rvWifiTxSamples;

            trafficThroughputResult.TrafficBytesRxWifi = mWifiBytesRx;
            trafficThroughputResult.TrafficBytesTxWifi = mWifiBytesTx;

           
            // Stored asynchronously as a TTR file type, and also passed to the stats database when
            // that feature is enabled.
            InsightCore.getDatabaseHelper().insertResultAsync(
                    FileTypes.TTR, trafficThroughputResult);

            if (InsightCore.getInsightConfig().STATSMANAGER_ENABLED()) {
                InsightCore.getStatsDatabase().addTTR(trafficThroughputResult);
            }
        }
        // The saved state is cleared because the finished bin now exists as results; the new empty
        // buckets are saved again at the next save point.
        InsightCore.getInsightSettings().saveTrafficAnalyzerRPVL("");
    }

    /**
     * Calculates a representative value from a set of data points.
     * 
     * @param bucket
     */

    private long calcRv(ArrayList<Long> bucket) {
        // Sorts the caller's list in place; an empty list yields 0.
        int bucketCount = bucket.size();

        if (bucketCount == 0) {
            return 0;
        }

        Collections.sort(bucket);

        // Percentile by sample count: up to 20 samples use 0.80, 21 to 50 use 0.95, more than 50
        // use 0.99.
        double percentile = 0.80;

        if (bucketCount > 50) {
            percentile = 0.99;
        } else if (bucketCount > 20) {
            percentile = 0.95;
        }

        // With 10 sorted samples 100, 200 up to 1000, rank = 0.8 * 9 = 7.2, so rankL = 7 and d =
        // 0.2.
        double rank = percentile * (bucketCount - 1.0);

        int rankL = (int) rank;

        double d = rank - rankL;

        long rv;
        // A rank below 1 occurs for one or two samples, such as rank 0.8 with 2 samples, and
        // returns the lowest value.
        if (rank >= 1) {
            rv = bucket.get(rankL);
            // Value > highest value
            if (rank >= bucketCount) {
                rv = (bucket.get(bucketCount - 1));
            }

            // Value between lowest and highest value
            else {
                if (bucketCount > rankL + 1) {
                    rv = bucket.get(rankL);
                    long rvPlus = bucket.get(rankL + 1);
                    // Interpolates linearly between neighbours: 800 + (900 - 800) * 0.2 = 820 for
                    // the example above, truncated to a long.
                    rv = (long) (rv + (rvPlus - rv) * d);
                }
            }
        } else {
            // Value < lowest value
            rv = bucket.get(0);
        }

        return rv;
    }
}
