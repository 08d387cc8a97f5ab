/*
 * Runs an in-app questionnaire wizard in one shared container. tryShow fetches the questionnaire
 * from the web API and restores any saved partial answers, then show draws an intro screen whose
 * start button opens question 1. showQuestion rebuilds the container for one question at a time
 * and keeps the choices on the Question objects; a number past the last question shows a
 * confirmation summary whose Submit sends the answers, then makes a ticket request and a
 * user-option call before thanks. Quitting part-way saves the answers as JSON under
 * QUESTIONNAIRE_LAST_ANSWER, and thanks clears that entry. Every screen reads the questionnaire
 * field, so tryShow must fill it first.
 */
package com.taltelix.app.controller;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.DiamondTicket;
import com.taltelix.app.model.Questionnaire;
import com.taltelix.util.Consts;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireController extends AppController {

	/**
	 * Indexed by question.format - 1, so format 1 gets entry 0. Formats that map to an empty
	 * string end up with the guide hidden by the visibility check in showQuestion.
	 */
	private static final String[] GUIDES = {
			"Choose one:",
			"Choose all that apply:",
			"Please rate your experience:",
			"",
			""
	};

	/**
	 * Row layout per answer format, indexed by format - 1, so format must be 1 to 4: 1 is single
	 * choice, 2 is multiple choice, 3 is a five-icon rating and 4 is free text.
	 */
	private static final int[] OPTIONS_ID = {
			R.layout.questionnaire__option__format1,
			R.layout.questionnaire__option__format2,
			R.layout.questionnaire__option__format3,
			R.layout.questionnaire__option__format4
	};

	/**
	 * Summary layout per format for the confirmation step. Formats 1, 2 and 4 share one layout;
	 * format 3 uses its own, whose rating icons get lit in the summary.
	 */
	private static final int[] CONFIRMATION_ID = {
			R.layout.questionnaire__confirm__format1_2_4,
			R.layout.questionnaire__confirm__format1_2_4,
			R.layout.questionnaire__confirm__format3,
			R.layout.questionnaire__confirm__format1_2_4
	};

	/**
	 * doRequest parses the "objects" member of the response into a new Questionnaire and overlays
	 * any saved answers. onSuccess then shows the intro, while onError does nothing, so a failed
	 * fetch shows no screen at all.
	 */
	public void tryShow() {
		App.webApiClient.asyncRequest(new WebApiTask() {
			public String doRequest() throws Exception {
				String questionnaireRetrieveRet = App.webApiClient.questionnaireRetrieve();
				JSONObject jsonObject = new JSONObject(questionnaireRetrieveRet);
				JSONObject object = jsonObject.getJSONObject("objects");
				questionnaire= new Questionnaire(object);
				// An empty string means nothing is saved; thanks() writes an empty string after a
				// submit, so a finished questionnaire starts fresh next time.
				String answerStr = loadConfig("QUESTIONNAIRE_LAST_ANSWER", "");
				if (!answerStr.equals("")) {
					JSONObject answerJson = new JSONObject(answerStr);

					questionnaire.loadAnswerFromJSONObject(answerJson);
				}
				return null;
			}

			public void onError(String msg) {
			}

			public void onSuccess(String msg) {
				show();
			}
		});

	}

	public void show() {
		showContainer(R.layout.questionnaire__top);
		ViewGroup lContainer = findViewById(R.id.lRootWizard);
		// 0x80000000 is black at half alpha, which dims whatever lies behind the intro.
		lContainer.setBackgroundColor(0x80000000);


		findViewById(R.id.questionClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeContainer();
			}
		});
		findViewById(R.id.questionnaireStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});
	}

	Questionnaire questionnaire;

	/**
	 * Question numbers are 1-based.
	 */
	public void start() {
		showQuestion(1);
	}

	/**
	 * The five rating icons. They are used both by the format 3 question and by the confirmation
	 * summary, where the first n icons are lit for a rating of n.
	 */
	final int[] RATE_ICON_ID = {
			R.id.questionnaireRateIcon1,
			R.id.questionnaireRateIcon2,
			R.id.questionnaireRateIcon3,
			R.id.questionnaireRateIcon4,
			R.id.questionnaireRateIcon5
	};

	/**
	 * questionNumber runs from 1 to questions.length for questions, and questions.length + 1
	 * selects the confirmation. Each call rebuilds the container from scratch, so earlier choices
	 * come back only through answerNum and answerSentence stored on each Question.
	 */
	private void showQuestion(final int questionNumber) {
		// The free-text editor switches to ADJUST_RESIZE, so every question screen resets the mode
		// to pan.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		boolean confirmationView = (questionNumber > questionnaire.questions.length);
		final Questionnaire.Question question = confirmationView ? null : questionnaire.questions[questionNumber - 1];

		showContainer(R.layout.questionnaire__question__base);
		findViewById(R.id.questionClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The positive button saves the current answers and closes. The cancel Runnable
				// does nothing, which leaves the user on the same question.
				confirm("Questionnaire",
						"Are you sure you want to quit answering this questionnaire?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									JSONObject answerJSONObject = questionnaire.getAnswerJSONObject();
									L.d("answerJSONObject.toString =" + answerJSONObject.toString());
									saveConfig("QUESTIONNAIRE_LAST_ANSWER", answerJSONObject.toString());
								} catch (JSONException e) {
									L.e(e);
								}
								closeContainer();
							}
						}, new Runnable() {
							@Override
							public void run() {
							}
						});
			}
		});
		// INVISIBLE rather than GONE keeps the back button's space, so the header layout does not
		// shift on the first question.
		if (questionNumber == 1) {
			findViewById(R.id.tvBack).setVisibility(View.INVISIBLE);
		}
		else {
			findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQuestion(questionNumber - 1);
				}
			});
		}

		final View tvNext = findViewById(R.id.tvNext);
		tvNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQuestion(questionNumber + 1);
			}
		});
		// setOnClickListener makes a view clickable again, so disabling has to come after the
		// listener is set. Each format enables Next once an answer exists, whether it comes from a
		// tap or from a replayed saved answer.
		setEnabled(tvNext, false);

		((TextView) findViewById(R.id.questionnaireQuestionNo)).setText(confirmationView ? "Confirmation" : "Question " + questionNumber);
		// The total counts the confirmation step. With 3 questions the total is 4, so question 2
		// shows "2/4" and the progress bar gets weight 2 of weightSum 4, which is half the width.
		final int totalNumber = questionnaire.questions.length + 1;
		((TextView) findViewById(R.id.questionnaireQuestionNoTotal)).setText(questionNumber + "/" + (totalNumber));

		LinearLayout questionnaireProgress = findViewById(R.id.questionnaireProgress);
		LinearLayout p = (LinearLayout) questionnaireProgress.getParent();
		p.setWeightSum(totalNumber);
		LinearLayout.LayoutParams questionnaireProgressLayoutParams = (LinearLayout.LayoutParams) questionnaireProgress.getLayoutParams();
		questionnaireProgressLayoutParams.weight = questionNumber;
		questionnaireProgress.setLayoutParams(questionnaireProgressLayoutParams);

		TextView questionnaireDescription = findViewById(R.id.questionnaireDescription);
		if (question != null) {
			questionnaireDescription.setText(question.sentence);
		}
		else {
			questionnaireDescription.setVisibility(View.GONE);
		}

		TextView questionnaireGuide = findViewById(R.id.questionnaireGuide);
		if (question != null) {
			questionnaireGuide.setText(GUIDES[question.format - 1]);
		}
		// On the confirmation step no guide is set here, so whatever text the layout holds decides
		// the visibility.
		questionnaireGuide.setVisibility(questionnaireGuide.getText().toString().equals("") ? View.GONE : View.VISIBLE);

		ViewGroup questionnaireOptionContainer = findViewById(R.id.questionnaireOptionContainer);
		final int optionId;
		final int format;
		if (question != null) {
			format = question.format;
			optionId = OPTIONS_ID[question.format - 1];
		}
		else {
			// Format 0 falls through to the default branch, which is the confirmation summary.
			optionId = format = 0;
		}
		switch (format) {
			case 1: {
				// Each answer gets its own row, linked through connectedView. A tap selects only
				// the tapped row, shows only its checkbox and replaces answerNum with that single
				// number.
				for (Questionnaire.Answer a : question.answers) {
					final ViewGroup view = createView(optionId, questionnaireOptionContainer);
					a.connectedView = view;
					((TextView) view.findViewById(R.id.questionnaireOptionText)).setText(a.sentence);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							for (Questionnaire.Answer b : question.answers) {
								boolean selected = (b.connectedView == v);

								b.connectedView.setSelected(selected);
								b.connectedView.findViewById(R.id.questionnaireOptionCheckBoxContainer).setVisibility(selected ? View.VISIBLE : View.GONE);
								if(selected){
									question.answerNum = new int[]{b.num};
								}
							}
							setEnabled(tvNext, true);
						}
					});
				}
				// The saved answer is replayed as a click, which restores the highlight and also
				// enables Next. Only the first stored number is used.
				if (question.answerNum.length > 0) {
					int ans = question.answerNum[0];
					for (Questionnaire.Answer b : question.answers) {
						if (b.num == ans) {
							b.connectedView.performClick();
							break;
						}
					}
				}
			}
			break;
			case 2: {
				for (Questionnaire.Answer a : question.answers) {
					final ViewGroup view = createView(optionId, questionnaireOptionContainer);
					a.connectedView = view;
					((TextView) view.findViewById(R.id.questionnaireOptionText)).setText(a.sentence);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Toggles the tapped row, then rebuilds answerNum from every selected
							// row in display order, not tap order. Next stays enabled only while
							// at least one row is selected.
							v.setSelected(!v.isSelected());
							v.findViewById(R.id.questionnaireOptionCheckBoxContainer).setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);

							List<Integer> answerNum = new ArrayList<Integer>();
							for(Questionnaire.Answer b : question.answers) {
								if (b.connectedView.isSelected()) {
									answerNum.add(b.num);
								}
							}
							Integer[] answerNums = answerNum.toArray(new Integer[]{});
							question.answerNum = new int[answerNums.length];
							for(int i = 0; i < answerNums.length; i++) {
								question.answerNum[i] = answerNums[i];
							}
							setEnabled(tvNext, question.answerNum.length>0);
						}
					});
				}

				// The fresh rows all start unselected, so one replayed click per stored number
				// turns each of them back on.
				if (question.answerNum.length > 0) {
					for (int ans : question.answerNum) {
						for (Questionnaire.Answer b : question.answers) {
							if (b.num == ans) {
								b.connectedView.performClick();
							}
						}
					}
				}
			}
			break;
			case 3: {
				createView(optionId, questionnaireOptionContainer);

				int[] id = {
						R.id.questionnaireRateText1,
						R.id.questionnaireRateText2,
						R.id.questionnaireRateText3,
						R.id.questionnaireRateText4,
						R.id.questionnaireRateText5,
				};
				// At most five labels exist in the layout, so any extra answers get no label.
				for (int i = 0; i < question.answers.length && i < 5; i++) {
					((TextView) findViewById(id[i])).setText(question.answers[i].sentence);
				}
				// This loop reads question.answers[0] through [4], so a rating question needs at
				// least five answers.
				for (int i = 0; i < RATE_ICON_ID.length; i++) {
					ImageView imageView = findViewById(RATE_ICON_ID[i]);
					question.answers[i].connectedView = imageView;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Icons up to and including the tapped one are drawn on, and the rest
							// off, because selected flips only after the tapped icon is drawn.
							// Tapping the third icon lights icons 1 to 3, turns off 4 and 5, and
							// stores answers[2].num.
							boolean selected = false;
							for (int i = 0; i < RATE_ICON_ID.length; i++) {
								ImageView imageView = (ImageView) question.answers[i].connectedView;
								imageView.setImageResource(selected ? R.drawable.questionnaire__rate_off : R.drawable.questionnaire__rate_on);
								if (!selected && imageView == v) {
									selected = true;
									question.answerNum = new int[]{question.answers[i].num};
								}
							}

							setEnabled(tvNext, true);
						}
					});
				}
				if (question.answerNum.length > 0) {
					int ans = question.answerNum[0];
					for (Questionnaire.Answer b : question.answers) {
						if (b.num == ans) {
							b.connectedView.performClick();
							break;
						}
					}
				}
			}
			break;
			case 4: {
				// The option view is added explicitly here, unlike the other formats, which pass
				// the container to createView.
				questionnaireOptionContainer.addView(createView(optionId));

				final TextView freeText = findViewById(R.id.questionnaireFreeText);
				freeText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The editor replaces the whole container. Both its back button and OK
						// rebuild this question through showQuestion, but only OK stores the
						// edited text.
						showContainer(R.layout.questionnaire__question__base__free_text);
						final EditText questionnaireFreeTextEditText = findViewById(R.id.questionnaireFreeTextEditText);
						questionnaireFreeTextEditText.requestFocus();
						Util.showKeyboard(getActivity());
						getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

						final TextView questionnaireFreeTextCounter = findViewById(R.id.questionnaireFreeTextCounter);
						((TextView) findViewById(R.id.questionnaireFreeTextTitle)).setText("Question " + question.num);
						questionnaireFreeTextEditText.setText(question.answerSentence);
						questionnaireFreeTextEditText.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(final Editable text) {
								updateTextCounter(questionnaireFreeTextCounter, text.toString());
							}
						});
						updateTextCounter(questionnaireFreeTextCounter, questionnaireFreeTextEditText.getText().toString());

						findViewById(R.id.ivHeaderBack).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showQuestion(questionNumber);
							}
						});
						findViewById(R.id.questionnaireFreeTextOK).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								question.answerSentence = questionnaireFreeTextEditText.getText().toString();
								showQuestion(questionNumber);
							}
						});
					}
				});
				// The placeholder is only display text; answerSentence stays empty until OK stores
				// something.
				freeText.setText(question.answerSentence);
				if (question.answerSentence.length() == 0) {
					freeText.setTextColor(getColor(R.color.warm_grey));
					freeText.setText("Please type your comments here. ");
				}
				else {
					freeText.setTextColor(getColor(R.color.black));
				}
				updateTextCounter(findViewById(R.id.questionnaireFreeTextCounter), question.answerSentence);

				// Free text never blocks Next, so an empty comment is allowed.
				setEnabled(tvNext, true);
			}
			break;
			default: {
				// Lists every question with its stored answer. The first entry hides its border so
				// the list has no line above it.
				for (int i = 0; i < questionnaire.questions.length; i++) {
					Questionnaire.Question q = questionnaire.questions[i];
					ViewGroup view = createView(CONFIRMATION_ID[q.format - 1], questionnaireOptionContainer);
					if (i == 0) {
						view.findViewById(R.id.questionnaireConfirmationBorder).setVisibility(View.GONE);
					}
					((TextView) view.findViewById(R.id.questionnaireConfirmationTitle)).setText("Question " + q.num);
					((TextView) view.findViewById(R.id.questionnaireConfirmationDescription)).setText(q.sentence);
					TextView questionnaireConfirmationAnswerText = view.findViewById(R.id.questionnaireConfirmationAnswerText);

					switch (q.format) {
						case 1:
						case 2: {
							StringBuilder sb = new StringBuilder();
							for (int ans : q.answerNum) {
								// Answer numbers are used as 1-based positions in answers, so
								// answerNum {2} prints answers[1].sentence.
								sb.append(q.answers[ans - 1].sentence + "\n");
							}
							questionnaireConfirmationAnswerText.setText(sb.toString());
						}
						break;
						case 3: {
							// A rating of 3 shows "Level. 3" and lights icons 1 to 3 of the
							// summary row.
							questionnaireConfirmationAnswerText.setText("Level. " + q.answerNum[0]);
							for (int x = 0; x < q.answerNum[0]; x++) {
								ImageView v = view.findViewById(RATE_ICON_ID[x]);
								v.setImageResource(R.drawable.questionnaire__rate_on);
							}

						}
						break;
						case 4: {
							questionnaireConfirmationAnswerText.setText(q.answerSentence);
						}
						break;
					}
				}

				setEnabled(tvNext, true);
				((TextView) tvNext).setText("Submit");
				// Replaces the normal advance listener, so on this step Next becomes Submit.
				tvNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						App.webApiClient.asyncRequest(new WebApiTask() {
							public String doRequest() throws Exception {
								JSONObject answerJSONObject = questionnaire.getAnswerJSONObject();

								App.webApiClient.questionnaireAnswer(answerJSONObject);
								return null;
							}
							public void onError(String msg) {

							}
							public void onSuccess(String msg) {

								// Runs only after the answers are sent. It requests the charging
								// ticket, then getUserOption's callback shows thanks(). Both
								// onError handlers are empty, so a failure leaves the user on the
								// confirmation screen.
								App.webApiClient.asyncRequest(new WebApiTask() {
									@Override
									public String doRequest() throws Exception {

										String diamondTicketRet = App.webApiClient.chargeLinkageChargingDiamondTicket();
										JSONObject jsonObject = new JSONObject(diamondTicketRet);

										JSONArray jsonArray = jsonObject.optJSONArray("objects");
										if (jsonArray != null) {
											// The result is discarded; the call only checks that
											// the array has a first object and throws if it is
											// empty.
											jsonArray.getJSONObject(0);
										} else {
											L.e("invalid json:" + diamondTicketRet);
										}

										return null;
									}

									@Override
									public void onError(String msg) {

									}

									@Override
									public void onSuccess(String msg) {
										getUserOption(new Runnable(){
											@Override
											public void run() {
												thanks();
											}
										});
									}
								});

							}
						});
					}
				});
			}
			break;
		}
	}

	private void setEnabled(View tvNext, boolean enable) {
		// A disabled button is drawn at half opacity and ignores taps, but it keeps its listener
		// for when it is enabled again.
		tvNext.setAlpha(enable ? 1f : 0.5f);
		tvNext.setClickable(enable);
	}

	/**
	 * The limit of FREE_TEXT_MAX_COUNT (500) is only displayed here. The counter turns the warning
	 * colour when the text reaches exactly that many characters.
	 */
	private void updateTextCounter(TextView questionnaireFreeTextCounter, String text) {
		int length = text.length();

		questionnaireFreeTextCounter.setText(length + "/" + Consts.FREE_TEXT_MAX_COUNT);
		questionnaireFreeTextCounter.setTextColor(getColor(length == Consts.FREE_TEXT_MAX_COUNT ? R.color.tomato_two : R.color.warm_grey));
	}

	/**
	 * Clearing the saved answers first means the next tryShow does not restore a questionnaire
	 * that has already been submitted.
	 */
	private void thanks() {
		saveConfig("QUESTIONNAIRE_LAST_ANSWER", "");
		showContainer(R.layout.questionnaire__question__thanks);

		TextView questionnaireThanksThanks = findViewById(R.id.questionnaireThanksThanks);
		float textWidth = questionnaireThanksThanks.getPaint().measureText(questionnaireThanksThanks
				.getText().toString());
		float textHeight = questionnaireThanksThanks.getTextSize();
		// The gradient runs diagonally across the measured text width and the text height. CLAMP
		// holds the end colours beyond that box, and the shader on the paint takes precedence over
		// the plain text colour set next.
		Shader mShader = new LinearGradient(0, 0, textWidth, textHeight,
				new int[]{Color.parseColor("#79c753"),
						Color.parseColor("#009245")},
				null, Shader.TileMode.CLAMP);
		questionnaireThanksThanks.setTextColor(Color.parseColor("#79c753"));
		questionnaireThanksThanks.getPaint().setShader(mShader);

		ViewGroup lContainer = findViewById(R.id.lContainer);
		TextView tvDiscountRate = lContainer.findViewById(R.id.tvDiscountRate);
		TextView tvPercent = lContainer.findViewById(R.id.tvPercent);

		// Without a ticket, a fallback is shown that is free (rate 100) and expires now, using
		// seconds since the epoch.
		DiamondTicket diamondTicket = App.userOption.getDiamondTicket();
		if (null == diamondTicket) {
			diamondTicket = new DiamondTicket();
			diamondTicket.discountRate = 100;
			diamondTicket.expires = new Date().getTime() / 1000;
		}

		if (null != tvDiscountRate) {
			int discountRate = diamondTicket.getDiscountRate();
			boolean isPercentGone = false;
			// A rate of 0 shows "Charging Ticket" and 100 shows "Free", and both hide the percent
			// sign; any other rate, such as 30, shows the number next to the percent label.
			switch (discountRate) {
				case 0:
					tvDiscountRate.setText("Charging Ticket");
					isPercentGone = true;
					break;
				case 100:
					tvDiscountRate.setText("Free");
					isPercentGone = true;
					break;
				default:
					tvDiscountRate.setText(String.valueOf(discountRate));
					break;
			}

			if (isPercentGone) {
				if (null != tvPercent) {
					tvPercent.setVisibility(View.GONE);
				}
			}
		}

		long expiredDate = diamondTicket.getExpirationTime();
		TextView tvDetail2 = lContainer.findViewById(R.id.tvDetail2);
		tvDetail2.setText("Expiration : " + AppUtil.convertCommonDateString(expiredDate, false));

		// OK simply closes the container; the saved answers were already cleared above.
		findViewById(R.id.tvOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeContainer();
			}
		});

	}

}
