/*
 * Pairs an answer with its question number; the only constructor sets both fields, replacing the
 * empty default with whatever answer is passed.
 */
package com.alvonia.insight.data;

/**
 * A questionnaire answer with the number of its question.
 */
public class QuestionAnswerPair {

	public int QuestionNumber;
	public String Answer = "";

	public QuestionAnswerPair(int questionNumber, String answer) {
		this.QuestionNumber = questionNumber;
		this.Answer = answer;
	}
}
