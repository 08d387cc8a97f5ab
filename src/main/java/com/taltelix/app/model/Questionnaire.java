/*
 * Parses a questionnaire from JSON into questions and answer choices. Parsing checks that question
 * numbers run 1, 2, 3 in array order and that each format is 1 to 4. The user's answers are kept
 * on each Question, as free text for format 4 or as chosen answer numbers otherwise.
 * getAnswerJSONObject writes those answers under the questionnaire id, and
 * loadAnswerFromJSONObject reads the same shape back, matching questions by num.
 */
package com.taltelix.app.model;

import android.view.View;

import com.taltelix.util.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire {
    public static final int FREE_TEXT_FORMAT = 4;
    /**
     * Upper bound for valid formats, so a format above 4 needs this raised.
     */
    public static final int LAST_FORMAT = FREE_TEXT_FORMAT;

    public int id;
    public String title;
    public boolean required;
    /**
     * Stays null when the JSON has no questions array. Both answer methods iterate it, so they
     * require it to be set.
     */
    public Question questions[];
    public Questionnaire(JSONObject jsonObject) throws QuestionnaireException {
        id = jsonObject.optInt("id");
        title = jsonObject.optString("title");
        required = jsonObject.optBoolean("required");

        JSONArray jsonArray = jsonObject.optJSONArray("questions");
        if (jsonArray == null) {
            // no question
            return;
        }
        questions = new Question[jsonArray.length()];
        // Example: a second element with num 3 throws "Invalid num. expected:2 num:3" and aborts
        // the whole constructor.
        for (int i=0; i<questions.length; i++) {
            // A non-object element is passed as null, which leaves num 0, so the check below
            // always rejects it.
            questions[i] = new Question(jsonArray.optJSONObject(i));
            if (questions[i].num != i+1) {
                throw new QuestionnaireException("Invalid num. expected:"+(i+1)+" num:"+questions[i].num);
            }
        }
    }

    public static class Question {
        public int num;
        public int format;
        public String sentence;
        public Answer answers[];

        /**
         * Chosen answer numbers for formats other than free text, empty until loaded.
         */
        public int answerNum[] = new int[]{};
        public String answerSentence = "";

        public Question(JSONObject jsonObject) throws QuestionnaireException {
            if (jsonObject == null) {
                L.e("Question jsonObject is null.");
                return;
            }
            num = jsonObject.optInt("num");
            format = jsonObject.optInt("format");
            // Only 1 to 4 are accepted. A missing format key reads as 0 through optInt and is
            // rejected too.
            if (format <= 0 || LAST_FORMAT < format) {
                throw new QuestionnaireException("Invalid format:"+format);
            }
            sentence = jsonObject.optString("sentence");

            // Without an answers array, answers stays null.
            JSONArray jsonArray = jsonObject.optJSONArray("answers");
            if (jsonArray == null) {
                return;
            }

            answers = new Answer[jsonArray.length()];
            for (int i=0; i<answers.length; i++) {
                answers[i] = new Answer(jsonArray.optJSONObject(i));
            }
        }

        /**
         * Each question is written as num and format, plus answer_sentence for format 4 or an
         * answer_num array otherwise, e.g. {num:2, format:1, answer_num:[3]}.
         */
        private JSONObject getAnswerJSONObject() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("num", num);
            jsonObject.put("format", format);
            if (format == FREE_TEXT_FORMAT) {
                jsonObject.put("answer_sentence", answerSentence);
            } else {
                JSONArray jsonArray = new JSONArray();
                for (int n : answerNum) {
                    jsonArray.put(n);
                }
                jsonObject.put("answer_num", jsonArray);
            }
            return jsonObject;
        }

        /**
         * Reads back the shape written above. A missing answer_num array keeps the current
         * answerNum.
         */
        private void loadAnswerFromJSONObject(JSONObject jsonObject) {
            if (format == FREE_TEXT_FORMAT) {
                answerSentence = jsonObject.optString("answer_sentence");
            } else {
                JSONArray jsonArray = jsonObject.optJSONArray("answer_num");
                if (jsonArray == null) {
                    return;
                }
                answerNum = new int[jsonArray.length()];
                for (int i=0; i<answerNum.length; i++) {
                    answerNum[i] = jsonArray.optInt(i);
                }
            }
        }
    }

    public static class Answer {
        public int num;
        public String sentence = "";
        /**
         * Not set by parsing, so it stays null until assigned.
         */
        public View connectedView;

        public Answer(JSONObject jsonObject) {
            if (jsonObject == null) {
                L.e("Answer jsonObject is null.");
                return;
            }
            num = jsonObject.optInt("num");
            sentence = jsonObject.optString("sentence");
        }
    }

    /**
     * Produces {id, answers:[...]} with one entry per question in array order.
     */
    public JSONObject getAnswerJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);

        JSONArray arrayAnswers = new JSONArray();
        for (Question question : questions) {
            arrayAnswers.put(question.getAnswerJSONObject());
        }
        jsonObject.put("answers", arrayAnswers);

        return jsonObject;
    }

    public void loadAnswerFromJSONObject(JSONObject jsonObject) throws JSONException {
        // Answers saved under a different questionnaire id are ignored without error.
        if (id != jsonObject.optInt("id")) {
            return;
        }
        JSONArray jsonArray = jsonObject.optJSONArray("answers");
        if (jsonArray == null) {
            // no answer
            return;
        }
        for (int index=0; index<jsonArray.length(); index++) {
            JSONObject jsonObjectAnswer = jsonArray.getJSONObject(index);
            // Each entry needs an integer num, or getInt throws. Entries with no matching question
            // are skipped.
            int answerNum = jsonObjectAnswer.getInt("num");
            for (Question question : questions) {
                if (answerNum == question.num) {
                    question.loadAnswerFromJSONObject(jsonObjectAnswer);
                }
            }
        }
    }

    /**
     * Checked exception thrown for an invalid question num or format.
     */
    public static class QuestionnaireException extends Exception {
        public QuestionnaireException(String str) {
            super(str);
        }
    }
}
