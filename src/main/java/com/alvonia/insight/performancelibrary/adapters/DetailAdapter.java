/*
 * Turns one day's aggregated network metrics into a list row per item, with a localized date
 * header and a bar chart. A list view calls getView for each position, and the shared mType
 * decides which metric class is expected and which load method fills the chart. Each load method
 * reduces one aggregate to values between minValue and maxValue. It packs those values into a
 * BarData whose BarItem array holds only the bars it means to draw, then hands it to
 * BarChartView.setData. Share charts go through a rounding pass so that their integer percentages
 * add up to 100. Styling from the shared StyleData is applied once per inflated row, and the
 * recycled row keeps it.
 */
package com.alvonia.insight.performancelibrary.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.data.StyleData;
import com.alvonia.insight.performancelibrary.fragments.PerformanceDetailFragment;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarChartView;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarData;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarItem;
import com.alvonia.insight.performancelibrary.ui.barchartview.ZeroValueEnum;
import com.alvonia.insight.performancelibrary.utils.SortUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Items are held as plain Objects, so every row checks the runtime class before casting, and a
 * list may mix classes without a ClassCastException.
 */
public class DetailAdapter extends ArrayAdapter<Object> {

	/**
	 * Colors and chart options are read both when a row is inflated and each time a chart is
	 * built, so one StyleData has to serve every metric type.
	 */
	private StyleData mStyle;

	/**
	 * Flags for DateUtils.formatDateTime that show the weekday, the date and the year in the
	 * device's locale format.
	 */
	int mDateFlags = DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY;

	/**
	 * Caches the two child views found in a row, so that a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		private TextView textViewTime;
		private BarChartView barChart;
	}

	/**
	 * Holds one of the PerformanceDetailFragment TYPE_ constants and is fixed for the adapter's
	 * lifetime, so all rows of one adapter show the same kind of chart.
	 */
	private int mType;

	public DetailAdapter(Context context, ArrayList<Object> dailyAggs,
			int type, StyleData style) {
		// Registers the list with ArrayAdapter, so getItem(position) in getView returns entries of
		// dailyAggs.
		super(context, R.layout.list_item_detail, dailyAggs);

        // Load icons used in the view
        Drawable timeIcon = ContextCompat.getDrawable(context, R.drawable.ic_tile_time);
        // The color filter tints the drawable returned for this context with the style's icon
        // color.
        timeIcon.setColorFilter(style.iconColor, PorterDuff.Mode.SRC_IN);

		mType = type;
		mStyle = style;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Only a freshly inflated row is styled here, because the text color, chart style,
		// disabled animation and multi-color flag are kept by a recycled row.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.list_item_detail, parent, false);

			viewHolder.textViewTime = (TextView) convertView
					.findViewById(R.id.textViewTime);

            // Set styles
            viewHolder.textViewTime.setTextColor(mStyle.headerTextColor);

			viewHolder.barChart = (BarChartView) convertView.findViewById(R.id.barChart);
            viewHolder.barChart.setBarChartStyle(mStyle);
            // Called with true for every row, so a row redrawn during scrolling is not animated
            // again.
            viewHolder.barChart.disableAnimation(true);

            // Set styles for multi-color
            viewHolder.barChart.setMultiColored(mStyle.multiColored);

			// The holder is stored as the tag so that the else branch can recover it with a cast;
			// any view passed back as convertView must come from this method.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A type value matched by no case, or an item of the wrong class, leaves the date and
		// chart unchanged, so a recycled row keeps showing the previous day's content.
		switch (mType) {
		case PerformanceDetailFragment.TYPE_TECHNOLOGY_SHARE:
			if (getItem(position) instanceof RatShareAgg) {
				RatShareAgg entry = (RatShareAgg) getItem(position);
                // The Date constructor counts years from 1900 and months from zero, so the stored
                // year and 1-based month are shifted to fit it. The day is read as local midnight
                // before DateUtils formats it with mDateFlags.
                Date date = new Date(entry.year - 1900, entry.month - 1, entry.day);
                String dateString = DateUtils.formatDateTime(getContext(), date.getTime(),  mDateFlags);
				viewHolder.textViewTime.setText(dateString);

				loadRatShare(viewHolder.barChart, entry);
			}
			break;
		case PerformanceDetailFragment.TYPE_DROPPED_CALLS:
			if (getItem(position) instanceof VcDropAgg) {
				VcDropAgg entry = (VcDropAgg) getItem(position);
                Date date = new Date(entry.year - 1900, entry.month - 1, entry.day);
                String dateString = DateUtils.formatDateTime(getContext(), date.getTime(),  mDateFlags);
                viewHolder.textViewTime.setText(dateString);

                loadDroppedCalls(viewHolder.barChart, entry);
			}
			break;
		case PerformanceDetailFragment.TYPE_DATA_SPEED:
			if (getItem(position) instanceof TTRDataSpeedAgg) {
				TTRDataSpeedAgg entry = (TTRDataSpeedAgg) getItem(position);
                Date date = new Date(entry.year - 1900, entry.month - 1, entry.day);
                String dateString = DateUtils.formatDateTime(getContext(), date.getTime(),  mDateFlags);
                viewHolder.textViewTime.setText(dateString);

				loadDataSpeeds(viewHolder.barChart, entry);
			}
			break;
		case PerformanceDetailFragment.TYPE_NETWORK_AVAILABILITY:
			if (getItem(position) instanceof CTSuccessAgg) {
				CTSuccessAgg entry = (CTSuccessAgg) getItem(position);
                Date date = new Date(entry.year - 1900, entry.month - 1, entry.day);
                String dateString = DateUtils.formatDateTime(getContext(), date.getTime(),  mDateFlags);

                viewHolder.textViewTime.setText(dateString);

				loadDataAvailability(viewHolder.barChart, entry);
			}
			break;
		case PerformanceDetailFragment.TYPE_SIGNAL_STRENGTHS:
			if (getItem(position) instanceof MpaSignalStrengthAgg) {
				MpaSignalStrengthAgg entry = (MpaSignalStrengthAgg)getItem(position);
                Date date = new Date(entry.year - 1900, entry.month - 1, entry.day);
                String dateString = DateUtils.formatDateTime(getContext(), date.getTime(),  mDateFlags);

				viewHolder.textViewTime.setText(dateString);
				loadSignalStrengthShare(viewHolder.barChart, entry);
			}
			break;
		}

		return convertView;
	}

	/**
	 * Builds up to two bars, mobile then WiFi, each showing successes divided by attempts as a
	 * percentage on a 0–100 scale with no decimals.
	 */
	private void loadDataAvailability(BarChartView barChart, CTSuccessAgg cTSuccessAgg) {
        // Count the bars for the available technologies
        int numberOfBars = 0;
        double dataConnectivitySuccessRateMobile = 0.0d;
        double dataConnectivitySuccessRateWifi = 0.0d;

        // Declare variables for storing attempts and successes
        int overallCountMobile = 0;
        int overallSuccessMobile = 0;
        int overallCountWifi = 0;
        int overallSuccessWifi = 0;


        // With a null aggregate all counts stay zero, no bar is counted, and the chart receives an
        // empty item array.
        if (cTSuccessAgg != null) {

            // Sum counts
            overallCountMobile += cTSuccessAgg.mobileCount;
            overallSuccessMobile += cTSuccessAgg.mobileSuccess;
            overallCountWifi += cTSuccessAgg.wifiCount;
            overallSuccessWifi += cTSuccessAgg.wifiSuccess;

            // Calculate percentage for mobile connectivity
            if (overallCountMobile > 0) {
                // A channel with no attempts gets no bar, which also avoids dividing by zero. For
                // example, 45 successes out of 50 mobile attempts gives 90.0, shown as 90%.
                numberOfBars++;
                dataConnectivitySuccessRateMobile = (double) overallSuccessMobile  / (double)overallCountMobile * 100.0d;
            }
            // Calculate percentage for wifi connectivity
            if (overallCountWifi > 0) {
                numberOfBars++;
                dataConnectivitySuccessRateWifi = (double) overallSuccessWifi  / (double)overallCountWifi * 100.0d;
            }
        }
        // Initialize bar data for creating the view
        BarData barDataAvailability = new BarData();
        barDataAvailability.minValue = 0;
        barDataAvailability.maxValue = 100;
        barDataAvailability.numberOfDecimals = 0;

        // Initialize an empty list of bar items
        barDataAvailability.items = new BarItem[numberOfBars];
        int itemIndex = 0;
        // Only the mobile insert advances itemIndex, so WiFi lands in slot 0 when mobile has no
        // attempts and in slot 1 otherwise.
        if (overallCountMobile > 0) {
            // Add mobile success rate to bar data
            barDataAvailability.items[itemIndex++] = new BarItem(getContext().getString(R.string.technology_mobile), dataConnectivitySuccessRateMobile, "%", false, ZeroValueEnum.NotEnoughData, mStyle.colorBarChartDataAvailabilityMobile);
        }
        if (overallCountWifi > 0) {
            // Add wifi success rate to bar data
            barDataAvailability.items[itemIndex] = new BarItem(getContext().getString(R.string.technology_wifi), dataConnectivitySuccessRateWifi, "%", false, ZeroValueEnum.NotEnoughData, mStyle.colorBarChartDataAvailabilityWifi);
        }
        // Push bar data to bar char view
        barChart.setData(barDataAvailability);
    }

	/**
	 * Splits the day's samples into 2G, 3G, 4G and WiFi shares. It rounds those shares to integers
	 * that add up to 100 and draws one bar per technology that reaches at least 1%.
	 */
	private void loadRatShare(BarChartView barChart, RatShareAgg ratShareAgg) {

		// Declare placeholder values
		double samples2GPercentage = 0.0d;
		double samples3GPercentage = 0.0d;
		double samples4GPercentage = 0.0d;
		double samplesWifiPercentage = 0.0d;

		long samples2GSum = 0;
		long samples3GSum = 0;
		long samples4GSum = 0;
		long samplesWifiSum = 0;
		long samplesOverallSum = 0;


        // Sums are kept as long, so four large sample counts can be added without int overflow.
        if (ratShareAgg != null) {
			// Sum Samples
			samples2GSum += ratShareAgg.samples2g;
			samples3GSum += ratShareAgg.samples3g;
			samples4GSum += ratShareAgg.samples4g;
			samplesWifiSum += ratShareAgg.samplesWifi;
		}

		samplesOverallSum = (samples2GSum + samples3GSum + samples4GSum + samplesWifiSum);


        // Calculate percentages
        if (samplesOverallSum > 0) {
            // Each share is its sample count over the total, times 100. For example, 150 of 600
            // samples gives 25.0.
            if (samples2GSum > 0) {
                samples2GPercentage = (double)samples2GSum / (double)samplesOverallSum * 100.0d;
            }
            if (samples3GSum > 0) {
                samples3GPercentage = (double)samples3GSum / (double)samplesOverallSum * 100.0d;
            }
            if (samples4GSum > 0) {
                samples4GPercentage = (double)samples4GSum / (double)samplesOverallSum * 100.0d;
            }
            if (samplesWifiSum > 0) {
                samplesWifiPercentage = (double)samplesWifiSum / (double)samplesOverallSum * 100.0d;
            }
        }

		// Round values
		int rounded2GPercentage = 0;
		int rounded3GPercentage = 0;
		int rounded4GPercentage = 0;
		int roundedWiFiPercentage = 0;

		// Assign remaining
		if (samplesOverallSum > 0) {
			// Keys 1–4 tag WiFi, 2G, 3G and 4G so that each value can be matched to its technology
			// after sorting; the switch below relies on these exact keys.
			HashMap<Integer, Double> tempList = new HashMap<Integer, Double>();
			tempList.put(1, samplesWifiPercentage);
			tempList.put(2, samples2GPercentage);
			tempList.put(3, samples3GPercentage);
			tempList.put(4, samples4GPercentage);

			// Entries are visited in the order SortUtils.sortByValue returns them. That order
			// decides which technology ends up last and absorbs the rounding difference.
			Map<Integer, Double> sortedList = SortUtils.sortByValue(tempList);
			int remainingPercentage = 100;
			int count = 0;
			int totalCount = 4;

			// Every entry except the one visited fourth is rounded on its own and taken away from
			// 100, and the fourth gets whatever is left. For example, if the first three round to
			// 33, 33 and 0, the fourth becomes 34, so the bars always add up to 100.
			for (Map.Entry<Integer, Double> tempEntry : sortedList.entrySet()) {
				count++;

				switch (tempEntry.getKey()) {
				case 1:
					// The count < totalCount test depends on totalCount equalling the four entries
					// put into tempList; adding a technology means raising both.
					if (count < totalCount) {
						roundedWiFiPercentage = (int) Math.round(tempEntry
								.getValue());
						remainingPercentage -= roundedWiFiPercentage;
					} else {
						roundedWiFiPercentage = remainingPercentage;
					}
					break;
				case 2:
					if (count < totalCount) {
						rounded2GPercentage = (int) Math.round(tempEntry
								.getValue());
						remainingPercentage -= rounded2GPercentage;
					} else {
						rounded2GPercentage = remainingPercentage;
					}
					break;
				case 3:
					if (count < totalCount) {
						rounded3GPercentage = (int) Math.round(tempEntry
								.getValue());
						remainingPercentage -= rounded3GPercentage;
					} else {
						rounded3GPercentage = remainingPercentage;
					}
					break;
				case 4:
					if (count < totalCount) {
						rounded4GPercentage = (int) Math.round(tempEntry
								.getValue());
						remainingPercentage -= rounded4GPercentage;
					} else {
						rounded4GPercentage = remainingPercentage;
					}
					break;
				}
			}
		}
        // Initialize bar data for creating the view
        BarData barDataRatShare = new BarData();
        barDataRatShare.minValue = 0;
        barDataRatShare.maxValue = 100;
        barDataRatShare.numberOfDecimals = 0;

        // Define how many bars are there
		int totalBars = 0;

		// The bar count and the inserts below use the same ≥ 1 tests, so the array is filled
		// exactly. A share that rounds to 0 is dropped, and the other bars still add up to 100 or
		// just under it.
		if (rounded2GPercentage >= 1) {
			totalBars++;
		}
		if (rounded3GPercentage >= 1) {
			totalBars++;
		}
		if (rounded4GPercentage >= 1) {
			totalBars++;
		}
		if (roundedWiFiPercentage >= 1) {
			totalBars++;
		}
        // When no share reaches 1%, the chart gets no bars, so a recycled row drops the bars of the
        // day it showed before.
        if (totalBars > 0) {

            // Bars are added in a fixed order, 2G, 3G, 4G, WiFi, whatever order was used for
            // rounding.
            barDataRatShare.items = new BarItem[totalBars];

            int itemIndex = 0;

            if (rounded2GPercentage >= 1) {
                // Add 2G share to bar data
                barDataRatShare.items[itemIndex++] = new BarItem("2G", rounded2GPercentage, "%", (rounded2GPercentage == 0), ZeroValueEnum.LessThanOne, mStyle.colorBarChartTechnologyShare2G);
            }

            if (rounded3GPercentage >= 1) {
                // Add 3G share to bar data
                barDataRatShare.items[itemIndex++] = new BarItem("3G", rounded3GPercentage, "%", (rounded3GPercentage == 0), ZeroValueEnum.LessThanOne, mStyle.colorBarChartTechnologyShare3G);
            }

            if (rounded4GPercentage >= 1) {
                // Add 4G share to bar data
                barDataRatShare.items[itemIndex++] = new BarItem("4G", rounded4GPercentage, "%", (rounded4GPercentage == 0), ZeroValueEnum.LessThanOne, mStyle.colorBarChartTechnologyShare4G);
            }

            if (roundedWiFiPercentage >= 1) {
                // Add WiFi share to bar data
                barDataRatShare.items[itemIndex] = new BarItem("WiFi", roundedWiFiPercentage, "%", (roundedWiFiPercentage == 0), ZeroValueEnum.LessThanOne, mStyle.colorBarChartTechnologyShareWifi);
            }

            // Push bar data to bar char view
            barChart.setData(barDataRatShare);
        } else {
            // An empty array is passed, not left unset, so the chart always receives a non-null
            // item list.
            barDataRatShare.items = new BarItem[0];
            barChart.setData(barDataRatShare);
        }
	}

	/**
	 * Shows one bar per technology with a positive value from the aggregate's maxDataSpeed fields,
	 * each divided by 1000 and labelled kbps, with no decimals.
	 */
	private void loadDataSpeeds(BarChartView barChart, TTRDataSpeedAgg tTRDataSpeedAgg) {
        // Declare placeholder values
        double avgDataSpeed2G = 0;
        double avgDataSpeed3G = 0;
        double avgDataSpeed4G = 0;
        double avgDataSpeedWifi = 0;

        if (tTRDataSpeedAgg != null) {
            // Set placeholder values to aggregated values
            avgDataSpeed2G = Math.max(tTRDataSpeedAgg.maxDataSpeed2G, avgDataSpeed2G);
            // Taking the maximum with the starting 0 clamps negative stored values to zero, so
            // they produce no bar.
            avgDataSpeed3G = Math.max(tTRDataSpeedAgg.maxDataSpeed3G, avgDataSpeed3G);
            avgDataSpeed4G = Math.max(tTRDataSpeedAgg.maxDataSpeed4G, avgDataSpeed4G);
            avgDataSpeedWifi = Math.max(tTRDataSpeedAgg.maxDataSpeedWifi, avgDataSpeedWifi);

            // Dividing only positive values keeps zero exactly zero, which the bar checks below
            // depend on. For example, 12,500,000 becomes 12500.
            if (avgDataSpeed2G > 0.0d)
                avgDataSpeed2G /= 1000.0d;
            if (avgDataSpeed3G > 0.0d)
                avgDataSpeed3G /= 1000.0d;
            if (avgDataSpeed4G > 0.0d)
                avgDataSpeed4G /= 1000.0d;
            if (avgDataSpeedWifi > 0.0d)
                avgDataSpeedWifi /= 1000.0d;
        }

        // Initialize bar data for creating the view
        BarData barDataSpeed = new BarData();
        barDataSpeed.numberOfDecimals = 0;
        barDataSpeed.minValue = 0;
        // The scale doubles only when 4G or WiFi goes above 50000 after dividing. For example, a
        // 4G value of 60000 selects a 100000 maximum, while a 2G or 3G value above 50000 leaves
        // the maximum at 50000.
        if (avgDataSpeed4G > 50000.0d || avgDataSpeedWifi > 50000.0d) {
            barDataSpeed.maxValue = 100000;
        } else {
            barDataSpeed.maxValue = 50000;
        }

        // Define how many bars are there
        int totalBars = 0;

        if (avgDataSpeed2G > 0.0d) {
            totalBars++;
        }
        if (avgDataSpeed3G > 0.0d) {
            totalBars++;
        }
        if (avgDataSpeed4G > 0.0d) {
            totalBars++;
        }
        if (avgDataSpeedWifi > 0.0d) {
            totalBars++;
        }
        // With no positive speed, the chart gets no bars, so a recycled row drops the bars of the
        // day it showed before.
        if (totalBars > 0) {

            // The array is sized by the same > 0 checks used for the inserts, so the 2G, 3G, 4G
            // and WiFi order leaves no empty slots.
            barDataSpeed.items = new BarItem[totalBars];

            int itemIndex =0;

            if (avgDataSpeed2G > 0.0d) {
                // Add 2G data speed to bar data
                barDataSpeed.items[itemIndex++] = new BarItem("2G", avgDataSpeed2G, "kbps", (avgDataSpeed2G == 0.0d), ZeroValueEnum.NotEnoughData, mStyle.colorBarChartDataSpeed2G);

            }

            if (avgDataSpeed3G > 0.0d) {
                // Add 3G data speed to bar data
                barDataSpeed.items[itemIndex++] = new BarItem("3G", avgDataSpeed3G, "kbps", (avgDataSpeed3G == 0.0d), ZeroValueEnum.NotEnoughData, mStyle.colorBarChartDataSpeed3G);
            }

            if (avgDataSpeed4G > 0.0d) {
                // Add 4G data speed to bar data
                barDataSpeed.items[itemIndex++] = new BarItem("4G", avgDataSpeed4G, "kbps", (avgDataSpeed4G == 0.0d), ZeroValueEnum.NotEnoughData, mStyle.colorBarChartDataSpeed4G);
            }

            if (avgDataSpeedWifi > 0.0d) {
                // Add WiFi data speed to bar data
                barDataSpeed.items[itemIndex] = new BarItem("WiFi", avgDataSpeedWifi, "kbps", (avgDataSpeedWifi == 0.0d), ZeroValueEnum.NotEnoughData, mStyle.colorBarChartDataSpeedWifi);
            }

            // Push bar data to bar char view
            barChart.setData(barDataSpeed);
        } else {
            // Rows with no positive speed still get a non-null, empty item array.
            barDataSpeed.items = new BarItem[0];
            barChart.setData(barDataSpeed);
        }
	}

	/**
	 * Draws one unlabelled bar for the share of voice calls that dropped, across 2G, 3G and 4G
	 * together, with one decimal.
	 */
	private void loadDroppedCalls(BarChartView barChart, VcDropAgg vcDropAgg) {
		// Initialize percentages of data and voice calls
		double dropsPercentage = 0;
		// Calls and drops are summed as int, so the three per-technology counts together have to
		// fit in an int.
		int voiceCalls = 0;
		int drops = 0;

        if (vcDropAgg != null) {
            // Sum voice calls from different technologies
            voiceCalls += vcDropAgg.voiceCalls2g + vcDropAgg.voiceCalls3g + vcDropAgg.voiceCalls4g;

            // Sum drops from different technologies
            drops += vcDropAgg.drops2g + vcDropAgg.drops3g + vcDropAgg.drops4g;

            // With no calls the percentage stays 0, which avoids dividing by zero. For example, 3
            // drops in 200 calls gives 1.5, shown as 1.5%.
            if (voiceCalls > 0) {
                // Calculate percentage
                dropsPercentage = ((double) drops / (double) voiceCalls) * 100.0d;
            }
        }
        BarData barDataDroppedCalls = new BarData();
        barDataDroppedCalls.minValue = 0;
        // capValue is set along with the 0–100 range and handed to BarChartView, which decides how
        // it affects the drawn bar.
        barDataDroppedCalls.capValue = 10;
        barDataDroppedCalls.maxValue = 100;
        barDataDroppedCalls.numberOfDecimals = 1;

		barDataDroppedCalls.items = new BarItem[1];
		// A bar is always created, even for a null aggregate or zero calls, so every dropped-call
		// row shows a chart.
		barDataDroppedCalls.items[0] = new BarItem("" , dropsPercentage, "%", false, ZeroValueEnum.NotEnoughData, mStyle.colorBarChartDroppedCalls);

        // Push bar data to bar char view
		barChart.setData(barDataDroppedCalls);
	}


	/**
	 * Splits mobile signal samples into five quality levels as integer percentages that add up to
	 * 100, leaving out samples of unknown level.
	 */
	private void loadSignalStrengthShare(BarChartView barChart, MpaSignalStrengthAgg mpaSignalStrengthShareAgg) {
        // Initialize placeholder values for samples
        long mobileSamplesExcellent = 0;
        long mobileSamplesGood = 0;
        long mobileSamplesFair = 0;
        long mobileSamplesPoor = 0;
        long mobileSamplesBad = 0;
        long mobileSamplesTotal = 0;

        // Initialize placeholder values for percentages
        double mobileSamplesExcellentPercentage = 0.0d;
        double mobileSamplesGoodPercentage = 0.0d;
        double mobileSamplesFairPercentage = 0.0d;
        double mobileSamplesPoorPercentage = 0.0d;
        double mobileSamplesBadPercentage = 0.0d;

        if (mpaSignalStrengthShareAgg != null) {
            // Calculate overall samples for mobile connectivity
            mobileSamplesTotal += mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesTotal();
            // All five level counts and the total come from the same signalStrengthShareMobile
            // object, which must be non-null whenever the aggregate is.
            mobileSamplesExcellent += mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesExcellent();
            mobileSamplesGood += mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesGood();
            mobileSamplesFair += mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesFair();
            mobileSamplesPoor += mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesPoor();
            mobileSamplesBad += mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesBad();

            // Remove samples where there are no data
            mobileSamplesTotal -= mpaSignalStrengthShareAgg.signalStrengthShareMobile.getSamplesUnknown();

            // Calculate signal strength percentages only if there are enough samples
            if (mobileSamplesTotal > 0) {
                // Dividing by the total minus unknown samples makes the five shares add up to
                // about 100 only if the stored total equals the five levels plus unknown. For
                // example, 80 total with 20 unknown and 30 excellent gives 50%.
                mobileSamplesExcellentPercentage = (double)mobileSamplesExcellent / (double)mobileSamplesTotal * 100.0d;
                mobileSamplesGoodPercentage = (double)mobileSamplesGood / (double)mobileSamplesTotal * 100.0d;
                mobileSamplesFairPercentage = (double)mobileSamplesFair / (double)mobileSamplesTotal * 100.0d;
                mobileSamplesPoorPercentage = (double)mobileSamplesPoor / (double)mobileSamplesTotal * 100.0d;
                mobileSamplesBadPercentage = (double)mobileSamplesBad / (double)mobileSamplesTotal * 100.0d;
            }
        }
        // Set placeholder values for rounded percentages
        int roundedMobileSamplesExcellentPercentage = 0;
        int roundedMobileSamplesGoodPercentage = 0;
        int roundedMobileSamplesFairPercentage = 0;
        int roundedMobileSamplesPoorPercentage = 0;
        int roundedMobileSamplesBadPercentage = 0;

        // Calculate rounded values to provide the sum of 100%
        if ( mobileSamplesTotal > 0 ) {
            // Keys 1–5 tag excellent, good, fair, poor and bad, and must match the switch cases
            // below.
            HashMap<Integer, Double> tempList = new HashMap<Integer, Double>();
            tempList.put(1, mobileSamplesExcellentPercentage);
            tempList.put(2, mobileSamplesGoodPercentage);
            tempList.put(3, mobileSamplesFairPercentage);
            tempList.put(4, mobileSamplesPoorPercentage);
            tempList.put(5, mobileSamplesBadPercentage);

            // As in loadRatShare, the order returned by SortUtils.sortByValue decides which level
            // is visited last and absorbs the rounding difference.
            Map<Integer, Double> sortedList = SortUtils.sortByValue(tempList);

            int remainingPercentage = 100;
            int count = 0;
            // This must equal the five entries put into tempList, or no entry takes the remainder
            // and the total can drift from 100.
            int totalCount = 5;

            for (Map.Entry<Integer, Double> tempEntry : sortedList.entrySet()) {
                count++;

                switch (tempEntry.getKey()) {
                    case 1:
                        if (count < totalCount) {
                            roundedMobileSamplesExcellentPercentage = (int) Math.round(tempEntry.getValue());
                            remainingPercentage -= roundedMobileSamplesExcellentPercentage;
                        } else {
                            roundedMobileSamplesExcellentPercentage = remainingPercentage;
                        }
                        break;
                    case 2:
                        if (count < totalCount) {
                            roundedMobileSamplesGoodPercentage = (int) Math.round(tempEntry.getValue());
                            remainingPercentage -= roundedMobileSamplesGoodPercentage;
                        } else {
                            roundedMobileSamplesGoodPercentage = remainingPercentage;
                        }
                        break;
                    case 3:
                        if (count < totalCount) {
                            roundedMobileSamplesFairPercentage = (int) Math.round(tempEntry.getValue());
                            remainingPercentage -= roundedMobileSamplesFairPercentage;
                        } else {
                            roundedMobileSamplesFairPercentage = remainingPercentage;
                        }
                        break;
                    case 4:
                        if (count < totalCount) {
                            roundedMobileSamplesPoorPercentage = (int) Math.round(tempEntry.getValue());
                            remainingPercentage -= roundedMobileSamplesPoorPercentage;
                        } else {
                            roundedMobileSamplesPoorPercentage = remainingPercentage;

                        }
                        break;
                    case 5:
                        if (count < totalCount) {
                            roundedMobileSamplesBadPercentage = (int) Math.round(tempEntry.getValue());
                            remainingPercentage -= roundedMobileSamplesBadPercentage;
                        } else {
                            roundedMobileSamplesBadPercentage = remainingPercentage;

                        }
                        break;
                }
            }
        }
        // Initialize bar data for creating the view
        BarData barDataSignalStrengthShare = new BarData();
        // When the total minus unknown is not positive, all five rounded values stay 0, but the
        // bars below are still built.
        barDataSignalStrengthShare.minValue = 0;
        barDataSignalStrengthShare.maxValue = 100;
        barDataSignalStrengthShare.numberOfDecimals = 0;


        // All five levels always get a bar in a fixed order from excellent to bad, even at 0%, so
        // every signal row keeps the same layout. Zero values are passed with
        // ZeroValueEnum.NotEnoughData for the chart to handle.
        barDataSignalStrengthShare.items = new BarItem[5];
        int itemIndex = 0;
            barDataSignalStrengthShare.items[itemIndex++] = new BarItem(getContext().getString(R.string.signal_level_excellent), roundedMobileSamplesExcellentPercentage, "%", false, ZeroValueEnum.NotEnoughData, mStyle.colorBarChartSignalStrengthExcellent);
            barDataSignalStrengthShare.items[itemIndex++] = new BarItem(getContext().getString(R.string.signal_level_good), roundedMobileSamplesGoodPercentage, "%", false, ZeroValueEnum.NotEnoughData, mStyle.colorBarChartSignalStrengthGood);
            barDataSignalStrengthShare.items[itemIndex++] = new BarItem(getContext().getString(R.string.signal_level_fair), roundedMobileSamplesFairPercentage, "%", false, ZeroValueEnum.NotEnoughData, mStyle.colorBarChartSignalStrengthFair);
            barDataSignalStrengthShare.items[itemIndex++] = new BarItem(getContext().getString(R.string.signal_level_poor), roundedMobileSamplesPoorPercentage, "%", false, ZeroValueEnum.NotEnoughData, mStyle.colorBarChartSignalStrengthPoor);
            barDataSignalStrengthShare.items[itemIndex++] = new BarItem(getContext().getString(R.string.signal_level_bad), roundedMobileSamplesBadPercentage, "%", false, ZeroValueEnum.NotEnoughData, mStyle.colorBarChartSignalStrengthBad);

        // Push bar data to bar char view
        barChart.setData(barDataSignalStrengthShare);
	}
}
