/*
 * Feeds a ListView of surveys held as JSONObjects, turning each entry into either a survey row or
 * a "no activities" placeholder row, chosen by its "type" field. getView reuses recycled survey
 * rows through a ViewHolder stored as the view tag, then rebinds text, icons, colors and the click
 * target from the JSON on every call. Colors and style strings come from the
 * SayUISurveyListInterface model, and fonts come from the view controller. Each survey row owns
 * one SurveyItemClickListener whose survey and target are rewritten on each bind, and a
 * SayUIProgressCircle drawable that shows upload or download progress.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUISurveyListInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter that prepares the View for SayUISurveyListView
 */
public class SayUISurveyAdapter extends BaseAdapter {

	/**
	 * Must match the number of distinct non-negative values getItemViewType returns: 0 for survey
	 * rows and 1 for the placeholder.
	 */
	private final static int VIEW_TYPE_COUNT = 2;
	private final static int VIEW_TYPE_SURVEY_ITEM = 0;
	private final static int VIEW_TYPE_PLACEHOLDER = 1;

	/**
	 * Returned by getItemViewType for a position with no item; -1 is the value AdapterView treats
	 * as ITEM_VIEW_TYPE_IGNORE, so such rows are not recycled.
	 */
	private final static int GET_ITEM_TYPE_ERROR = -1;

	private final Context context;
	private SayUIViewController viewController;
	/**
	 * Held by reference, not copied: the constructor and updateSurveyList adopt the caller's list,
	 * and getSurveyList hands the same list back, so changes made on either side are shared.
	 */
	private List<JSONObject> surveyList = Collections.emptyList();
	private final SayUISurveyListInterface surveyListModel;

	public SayUISurveyAdapter(Context context, List<JSONObject> surveyList, SayUISurveyListInterface surveyListModel, SayUIViewController view_controller) {
		this.context = context;
		this.surveyList = surveyList;
		this.surveyListModel = surveyListModel;
		this.viewController = view_controller;
		this.notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Updates a Survey from the SurveyList, keeping its position if it is already present
	 * 
	 * @param survey
	 *            - the survey to update or add
	 */
	public void updateSurvey(JSONObject survey) {
		// Removing and reinserting at the same index keeps the survey's position. A survey matches
		// the entry with its id. Neither this method nor the two list updates below call
		// notifyDataSetChanged, so the caller must.
		int index = -1;
		// The loop does not stop at a match, so if several entries share an id, the last one is
		// replaced. A survey with no id matches entries that also lack one, since optString gives
		// "" for both.
		for (int i = 0; i < surveyList.size(); i++) {
			if (surveyList.get(i).optString("id").equals(survey.optString("id"))) index = i;
		}
		if (index >= 0) {
			surveyList.remove(index);

			surveyList.add(index, survey);
		} else {
			// Add it
			surveyList.add(survey);
		}
	}

	/**
	 * Updates the internal survey (activity) list with a different survey (activity) list.
	 * 
	 * @param survey_list_json
	 *            - List of Activities
	 */
	public void updateSurveyList(List<JSONObject> survey_list_json) {
		// clear() empties the previous list object before it is swapped out, so anyone still
		// holding that list, such as an earlier caller of getSurveyList, now sees it empty.
		surveyList.clear();
		surveyList = survey_list_json;
	}

	/**
	 * Updates an index in SurveyList
	 * 
	 * @param position
	 *            - index to replace
	 * @param json_object
	 *            - the new survey
	 */
	public void updateSurveyListIndex(int position, JSONObject json_object) {
		// Positions at or past the end are ignored rather than appended, so the list size never
		// changes here.
		if (position < surveyList.size()) {
			surveyList.set(position, json_object);
		}
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		JSONObject item = getItem(position);

		// A null item only comes from getItem, for a position at or past the end of the list.
		if (item == null) {
			return GET_ITEM_TYPE_ERROR;
		} else {
			String type = item.optString("type");
			// Any type other than "placeholder", including a missing one, makes a regular survey
			// row. Example: {"type":"placeholder"} gives 1, and {"id":7} gives 0.
			return type.equals("placeholder") ? VIEW_TYPE_PLACEHOLDER : VIEW_TYPE_SURVEY_ITEM;
		}
	}

	@Override
	public int getCount() {
		return surveyList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		// Returns null instead of throwing for positions at or past the end; getView and
		// getItemViewType both rely on that null.
		return (surveyList.size() == 0 || surveyList.size() <= position) ? null : surveyList.get(position);
	}

	/**
	 * Return current survey list.
	 * 
	 * @return the survey list
	 */
	public List<JSONObject> getSurveyList() {
		return this.surveyList;
	}

	@Override
	public long getItemId(int position) {
		// The JSON "id" serves as the row id; optLong gives 0 when the key is missing or not
		// numeric.
		long survey_id = getItem(position).optLong("id");
		return survey_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row_view = convertView;
		ImageView surveyImageView = null;
		ImageView surveyStatusView = null;
		TextView surveyTitle = null;
		TextView surveyDescription = null;
		ImageView surveyProgressView = null;
		FrameLayout imageContainer = null;

		SurveyItemClickListener click_listener = null;

		LinearLayout surveyMetaDataView = null;
		ImageView surveyPointView = null;
		TextView surveyPoints = null;
		ImageView surveyDurationView = null;
		TextView surveyDuration = null;

		// A null survey skips all binding, and convertView is returned unchanged.
		final JSONObject survey = this.getItem(position);

		if (survey != null) {

			int view_type = getItemViewType(position);

			if (view_type != GET_ITEM_TYPE_ERROR) {

				// Only survey rows are reused: a placeholder row is always rebuilt, and a view
				// without a ViewHolder tag cannot be rebound. ListView hands back convertViews of
				// the same view type, so a tagged view here is a survey row.
				if (convertView != null && convertView.getTag() != null && view_type != VIEW_TYPE_PLACEHOLDER) {
					/*
					 * Note: recycle old view
					 */
					ViewHolder viewHolder = (ViewHolder) row_view.getTag();
					surveyTitle = viewHolder.surveyTitle;
					surveyDescription = viewHolder.surveyDescription;
					surveyImageView = viewHolder.surveyImageView;
					surveyStatusView = viewHolder.surveyStatusView;
					surveyProgressView = viewHolder.surveyProgressView;
					imageContainer = viewHolder.surveyImageContainer;
					click_listener = viewHolder.clickListener;
					surveyMetaDataView = viewHolder.surveyMetaDataView;
					surveyPointView = viewHolder.surveyPointView;
					surveyPoints = viewHolder.surveyPoints;
					surveyDurationView = viewHolder.surveyDurationView;
					surveyDuration = viewHolder.surveyDuration;

					// On reuse only the fonts are reapplied; colors, background and icon tints set
					// at inflation stay on the recycled view.
					this.viewController.setCustomFontForView(this.context, surveyTitle);
					this.viewController.setCustomFontForView(this.context, surveyDescription);

					// Set custom font
					this.viewController.setCustomFontForView(this.context, surveyPoints);
					this.viewController.setCustomFontForView(this.context, surveyDuration);

				} else { // inflate new view
					switch (view_type) {
					case VIEW_TYPE_SURVEY_ITEM:
						// Colors, tints and fonts that do not depend on the survey are applied
						// once here. Everything survey-specific is set in the bind switch below,
						// so it is refreshed for recycled rows too.
						row_view = LayoutInflater.from(context).inflate(R.layout.say_ui_survey_item, parent, false);

						// Set survey title color
						surveyTitle = (TextView) row_view.findViewById(R.id.surveyTitle);
						surveyTitle.setTextColor(surveyListModel.getColorForIdentifier("C2"));

						// Set survey description color
						surveyDescription = (TextView) row_view.findViewById(R.id.surveyDescription);
						surveyDescription.setTextColor(surveyListModel.getColorForIdentifier("C4"));

						this.viewController.setCustomFontForView(this.context, surveyTitle);
						this.viewController.setCustomFontForView(this.context, surveyDescription);

						surveyImageView = (ImageView) row_view.findViewById(R.id.surveyImageView);
						surveyStatusView = (ImageView) row_view.findViewById(R.id.surveyStatusView);
						surveyProgressView = (ImageView) row_view.findViewById(R.id.surveyProgressView);
						// Each row gets its own progress drawable with an 8dp stroke, which the
						// download and upload states later cast back to SayUIProgressCircle.
						surveyProgressView.setImageDrawable(new SayUIProgressCircle(Color.WHITE, this.viewController.getDpInPx(
								SayUISurveyAdapter.this.context, 8)));

						imageContainer = (FrameLayout) row_view.findViewById(R.id.surveyImageContainer);
						click_listener = new SurveyItemClickListener();
						row_view.setOnClickListener(click_listener);

						// This target is overwritten in the bind step below, which also clears it
						// when the key is absent.
						if (survey.has("target")) {
							click_listener.target = survey.optString("target");
						}

						/*
						 *  META DATA
						 */
						surveyMetaDataView = (LinearLayout) row_view.findViewById(R.id.surveyMetaData);
						surveyPointView = (ImageView) row_view.findViewById(R.id.surveyPointsImage);
						surveyPointView.getDrawable().setColorFilter(surveyListModel.getColorForIdentifier("C3"), PorterDuff.Mode.MULTIPLY);

						surveyPoints = (TextView) row_view.findViewById(R.id.surveyPoints);
						surveyDurationView = (ImageView) row_view.findViewById(R.id.surveyDurationImage);
						surveyDurationView.getDrawable().setColorFilter(surveyListModel.getColorForIdentifier("C3"),
								PorterDuff.Mode.MULTIPLY);

						surveyDuration = (TextView) row_view.findViewById(R.id.surveyDuration);

						this.viewController.setCustomFontForView(this.context, surveyPoints);
						this.viewController.setCustomFontForView(this.context, surveyDuration);

						// The holder keeps the child views and the listener, so a recycled row can
						// be rebound without findViewById.
						row_view.setTag((new ViewHolder(surveyTitle, surveyDescription, surveyImageView, surveyStatusView, surveyProgressView,
								imageContainer, click_listener, surveyPointView, surveyPoints, surveyDurationView, surveyDuration,
								surveyMetaDataView)));
						// Set survey item background color
						row_view.setBackgroundColor(surveyListModel.getColorForIdentifier("C5"));
						break;
					case VIEW_TYPE_PLACEHOLDER:
						row_view = getPlaceholderView(survey, parent);
						break;
					default:
						break;
					}
				}

				// Bind step, run for both newly inflated and recycled rows.
				switch (view_type) {
				case VIEW_TYPE_SURVEY_ITEM:
					// The listener is shared with the recycled view, so its survey and target must
					// be reset on every bind. Otherwise a click would open the survey this row
					// showed before.
					click_listener.survey = survey;

					if (survey.has("target")) {
						click_listener.target = survey.optString("target");
					} else {
						click_listener.target = null;
					}
					String points = survey.optString("reward");
					surveyPoints.setText(points);
					// An empty or missing "reward" hides the points icon; the text is still set,
					// to "" in that case.
					if (!survey.optString("reward").equals("")) {
						surveyPointView.setVisibility(View.VISIBLE);
					} else {
						surveyPointView.setVisibility(View.GONE);
					}

					String duration = survey.optString("duration");
					surveyDuration.setText(duration);
					if (!survey.optString("duration").equals("")) {
						surveyDurationView.setVisibility(View.VISIBLE);
					} else {
						surveyDurationView.setVisibility(View.GONE);
					}

					// With neither reward nor duration, the metadata row is hidden and the title
					// takes two lines in its place; otherwise the title is one line. Both branches
					// set the line mode, so a recycled row does not keep the other case's layout.
					if (surveyDurationView.getVisibility() != View.VISIBLE && surveyPointView.getVisibility() != View.VISIBLE) {
						surveyMetaDataView.setVisibility(View.GONE);
						surveyTitle.setSingleLine(false);
						surveyTitle.setMinLines(2);
						surveyTitle.setMaxLines(2);
					} else {
						surveyTitle.setSingleLine(true);
						surveyMetaDataView.setVisibility(View.VISIBLE);
					}

					surveyTitle.setText(survey.optString("name"));
					String description = survey.optString("description");
					surveyDescription.setText(survey.optString("description"));

					// Image, status icon and progress visibility are reset first, because a
					// recycled row may still show the previous survey's image or progress circle.
					surveyImageView.setImageDrawable(null);
					surveyStatusView.setImageDrawable(null);
					surveyStatusView.setVisibility(View.VISIBLE);
					surveyProgressView.setVisibility(View.GONE);
					if (!survey.has("image_bkg_clr")) {
						imageContainer.setBackgroundColor(surveyListModel.getColorForIdentifier("C1"));

					} else {
						// optInt yields 0, a fully transparent color, when the value cannot be
						// read as a number.
						imageContainer.setBackgroundColor(survey.optInt("image_bkg_clr"));
					}

					surveyStatusView.setColorFilter(surveyListModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
					surveyProgressView.setColorFilter(surveyListModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);

					// "image" holds a live object, not JSON text. A BitmapDrawable is shown as the
					// survey image, an Integer is used as a drawable resource id for the status
					// icon, and anything else or nothing falls back to the generic survey icon.
					Object bm = survey.opt("image");
					if (bm != null) {
						if (bm instanceof BitmapDrawable) {
							Drawable survey_image = (Drawable) bm;
							// image alpha value
							survey_image.setAlpha(255);
							surveyImageView.setImageDrawable(survey_image);
							surveyStatusView.setVisibility(View.GONE);
							surveyImageView.setVisibility(View.VISIBLE);
						} else if (bm instanceof Integer) {
							surveyStatusView.setVisibility(View.VISIBLE);
							surveyStatusView.setImageDrawable(context.getResources().getDrawable(((Integer) bm).intValue()));
						} else {
							surveyStatusView.setVisibility(View.VISIBLE);
							surveyStatusView.setImageDrawable(context.getResources().getDrawable(R.drawable.survey));
						}
					} else {
						surveyStatusView.setVisibility(View.VISIBLE);
						surveyStatusView.setImageDrawable(context.getResources().getDrawable(R.drawable.survey));
					}

					// From here on, later steps override earlier ones: the lsrid block replaces
					// the title, status icon and target, and the survey_state block below can
					// replace the status icon again.
					String target = survey.optString("target");

					// A non-empty "lsrid" marks a web survey, whose title comes from "label"
					// instead of "name".
					if (!survey.optString("lsrid").equals("")) {
						surveyTitle.setText(survey.optString("label"));

						if (target.equals("pc_only")) {

							/*
							 * Desktop-only web survey.
							 */
							surveyStatusView.setVisibility(View.VISIBLE);
							surveyStatusView.setImageDrawable(context.getResources().getDrawable(R.drawable.desktoponly));

						} else {
							/*
							 * Web based survey
							 */
							surveyStatusView.setVisibility(View.VISIBLE);
							surveyStatusView.setImageDrawable(context.getResources().getDrawable(R.drawable.websurvey));

							String lsr_id = survey.optString("lsrid", "");
							String study_number = survey.optString("study_number", "");

							// The click target is built as a command string from study_number and
							// lsrid, so the row's own "target" is replaced for these surveys;
							// missing values become empty strings inside it.
							click_listener.target = "__ct(__msg(__usermetric(web_survey_click," + study_number + ")),__lc_lsr_web_survey("
									+ lsr_id + "))";
						}
					}

					// Applies "image_alpha" (0 to 255) to the survey image, or 255 when it is
					// absent. This step must follow image selection, since it acts on whatever
					// drawable was just set.
					if (surveyImageView.getDrawable() != null) {
						if (survey.has("image_alpha")) {
							surveyImageView.getDrawable().setAlpha(survey.optInt("image_alpha"));
						} else {
							// fully opaque
							surveyImageView.getDrawable().setAlpha(255);
						}
					}

					// The status icon gets image_alpha only for surveys whose "type_geo" is "GEO".
					if (survey.has("type_geo") && "GEO".equals(survey.optString("type_geo"))) {

						if (surveyStatusView.getDrawable() != null) {
							if (survey.has("image_alpha")) {
								surveyStatusView.getDrawable().setAlpha(survey.optInt("image_alpha"));
							} else {
								// fully opaque
								surveyStatusView.getDrawable().setAlpha(255);
							}
						}
					}

					// Survey state
					String status = survey.optString("survey_state");
					// "paused" swaps in the pause icon and sets the survey image to 127 of 255,
					// about 50% opaque, overriding the image_alpha set above.
					if (status.equals("paused")) {
						surveyStatusView.setImageDrawable(context.getResources().getDrawable(R.drawable.paus));
						surveyStatusView.setVisibility(View.VISIBLE);
						Drawable survey_image = surveyImageView.getDrawable();
						if (survey_image != null) {
							survey_image.setAlpha(127); // 50% opaque
						}

					} else if (status.equals("downloading")) {
						// While downloading, the image and status icon are hidden and only the
						// progress circle shows.
						surveyImageView.setVisibility(View.GONE);
						surveyStatusView.setVisibility(View.GONE);
						surveyProgressView.setVisibility(View.VISIBLE);
						String progress = survey.optString("download_progress");
						// An empty or missing progress leaves the circle's last value and the
						// description unchanged. A non-numeric value makes Float.parseFloat throw
						// NumberFormatException out of getView.
						if (progress != null && !"".equals(progress)) {
							// setProgress jumps straight to the value; the scale is 0 to 100,
							// because the circle draws progress*3.6 degrees.
							float current_progress = Float.parseFloat(progress);
							((SayUIProgressCircle) surveyProgressView.getDrawable()).setProgress(current_progress);
							surveyDescription.setText(
									this.surveyListModel.getStyleString("sayui-surveylist-downloading", "Downloading"));

						}

					} else if (status.equals("uploading")) {
						surveyImageView.setVisibility(View.GONE);
						surveyStatusView.setVisibility(View.GONE);
						surveyProgressView.setVisibility(View.VISIBLE);
						String progress = survey.optString("upload_progress");
						if (progress != null && !"".equals(progress)) {
							float current_progress = Float.parseFloat(progress);
							((SayUIProgressCircle) surveyProgressView.getDrawable()).setProgress(current_progress);
							// A progress of 0 or less shows the "Upload pending..." text, and
							// anything above 0 shows "Uploading".
							if (current_progress > 0) {
								surveyDescription.setText(
										this.surveyListModel.getStyleString("sayui-surveylist-uploading", "Uploading"));

							} else {
								surveyDescription.setText(
										this.surveyListModel.getStyleString("sayui-surveylist-upload-pending", "Upload pending..."));

							}
						}

					}

					break;
				case VIEW_TYPE_PLACEHOLDER:
					break;
				default:
					break;
				}
			}
		}

		// For a null survey or a position typed -1, this is convertView exactly as passed,
		// possibly null.
		return row_view;
	}

	/**
	 * Creates Placeholder for no activities available
	 */
	private View getPlaceholderView(JSONObject survey, ViewGroup parent) {
		final View row_view;

		// The placeholder is inflated fresh on every call and given no tag, so getView never tries
		// to recycle it.
		row_view = LayoutInflater.from(context).inflate(R.layout.say_ui_no_activities, parent, false);

		LinearLayout no_activity_view = (LinearLayout) row_view;
		no_activity_view.setBackgroundColor(surveyListModel.getColorForIdentifier("C5"));

		// The default text spans two lines joined by the platform line separator. Whatever text is
		// chosen is then passed through getReactorSection().getCompiledText before display.
		String no_activity_text = surveyListModel.getStyleString("sayui-no-activities-txt", "No activities available"
				+ System.getProperty("line.separator") + "Pull down to refresh");
		no_activity_text = (String) (surveyListModel.getReactorSection().getCompiledText(no_activity_text)).toString();

		TextView no_activity_text_view = (TextView) no_activity_view.findViewById(R.id.no_activity_text);
		no_activity_text_view.setText(no_activity_text);
		no_activity_text_view.setTextColor(surveyListModel.getColorForIdentifier("C2"));
		this.viewController.setCustomFontForView(this.context, no_activity_text_view);

		ImageView no_activity_arrow = (ImageView) row_view.findViewById(R.id.no_activity_arrow);
		no_activity_arrow.getDrawable().setColorFilter(surveyListModel.getColorForIdentifier("C2"), PorterDuff.Mode.MULTIPLY);

		// AbsListView.LayoutParams are set because the row lives in a list: full width, with
		// height taken from its content.
		row_view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// top border layer for default activity
		final LayerDrawable top_border_layer = (LayerDrawable) this.context.getResources().getDrawable(R.drawable.say_ui_top_border_shape);
		final GradientDrawable top_shape = (GradientDrawable) top_border_layer.findDrawableByLayerId(R.id.top_border_shape);
		// mutate() gives this shape its own state, so the color and 1-pixel stroke set next do not
		// spread to other drawables loaded from the same resource.
		top_shape.mutate();
		top_shape.setColor(surveyListModel.getColorForIdentifier("C5"));
		top_shape.setStroke(1, surveyListModel.getColorForIdentifier("C6"));

		no_activity_text_view.setBackgroundDrawable(top_border_layer);

		return row_view;
	}

	/**
	 * Progress Bar for a single survey status to upload or download
	 */
	public class SayUIProgressCircle extends Drawable {

		/**
		 * currentProgress is the value drawn; requestedProgress is the animation target set by
		 * setAnimatedProgress. Both use a 0 to 100 scale, where 100 draws the full circle.
		 */
		private float currentProgress = 0;
		private float requestedProgress = 0.0f;
		private RectF circleBounds;
		private Paint paint;
		private Paint backgroundPaint;
		private float stroke;

		public SayUIProgressCircle(int color, float stroke) {
			this.circleBounds = new RectF();
			this.paint = new Paint();
			this.paint.setColor(color);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(stroke);
			this.paint.setAntiAlias(true);

			this.backgroundPaint = new Paint();
			this.backgroundPaint.setColor(Color.argb(64, 255, 255, 255));
			this.backgroundPaint.setStyle(Paint.Style.STROKE);
			this.backgroundPaint.setStrokeWidth(stroke);
			this.backgroundPaint.setAntiAlias(true);

			this.stroke = stroke;
		}

		public SayUIProgressCircle() {
			this(Color.WHITE, 10);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			// draw lines
			Rect bounds = getBounds();
			// Insetting by the stroke width on every side keeps the stroke inside the drawable's
			// bounds. Example: bounds 0,0,100,100 with stroke 8 give an arc box of 8,8,92,92.
			circleBounds.set(bounds.left + this.stroke, bounds.top + this.stroke, bounds.right - this.stroke, bounds.bottom - this.stroke);
			// A faint full ring, white at alpha 64, is the track. The progress arc then starts at
			// 180 degrees, the left side, and sweeps clockwise progress*3.6 degrees, so 25 gives
			// 90 degrees.
			canvas.drawArc(this.circleBounds, 0, 360, false, this.backgroundPaint);
			canvas.drawArc(this.circleBounds, 180, this.currentProgress * 3.6f, false, this.paint);

			// Each frame moves currentProgress 2 units toward requestedProgress, clamps at the
			// target and requests another draw until it is reached. From 10 to 15, the frames draw
			// 12, 14, then 15. It only animates upward; a lower target has no effect.
			if (this.currentProgress < this.requestedProgress) {
				this.currentProgress += 2.0f;
				if (this.currentProgress > this.requestedProgress) {
					this.currentProgress = this.requestedProgress;
				}
				invalidateSelf();
			}

		}

		/**
		 * Sets the drawn value at once, without animation. If it is below requestedProgress, the
		 * next draw animates back up toward the target.
		 */
		public void setProgress(float progress) {
			this.currentProgress = progress;
		}

		public void setAnimatedProgress(float progress) {
			this.requestedProgress = progress;
		}

		/**
		 * Alpha is not applied here; the ring's colors come only from the paints built in the
		 * constructor.
		 */
		@Override
		public void setAlpha(int alpha) {
			// This method is required

		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			// This method is required
		}

		@Override
		public int getOpacity() {
			return 255;
		}

	}

	/**
	 * Class Listener (callback) for all SurveyListItem(s)
	 */
	private class SurveyItemClickListener implements View.OnClickListener {
		/**
		 * The target
		 */
		public String target;

		/**
		 * Set the survey to click
		 */
		public JSONObject survey;

		public SurveyItemClickListener() {
			super();
		}

		@Override
		public void onClick(View v) {
			// Invoke the target if set, otherwise the survey itself
			if (!(target == null || "".equals(target))) {
				// A non-empty target takes precedence; otherwise the model is asked to open the
				// bound survey object.
				SayUISurveyAdapter.this.surveyListModel.invokeTarget(target);
			} else {
				surveyListModel.invokeSurvey(survey);
			}

		}

	}

	/**
	 * Persistent data for convertView.
	 */
	private static class ViewHolder {
		public final ImageView surveyImageView;
		public final ImageView surveyStatusView;
		public final TextView surveyTitle;
		public final TextView surveyDescription;
		public final ImageView surveyProgressView;
		public FrameLayout surveyImageContainer;
		public SurveyItemClickListener clickListener;
		public final LinearLayout surveyMetaDataView;
		public final ImageView surveyPointView;
		public final TextView surveyPoints;
		public final ImageView surveyDurationView;
		public final TextView surveyDuration;

		public ViewHolder(TextView title, TextView description, ImageView surveyImage, ImageView surveyStatus, ImageView surveyProgress,
				FrameLayout surveyImageContainer, SurveyItemClickListener surveyClickListener, ImageView surveyMetaDataPointView,
				TextView surveyMetaDataPoints, ImageView surveyMetaDataDurationView, TextView surveyMetaDataDuration,
				LinearLayout surveyExtraMetaDataView) {
			// The constructor's parameter order differs from the field order, with the metadata
			// row last; getView passes its arguments in exactly this order.
			surveyImageView = surveyImage;
			surveyStatusView = surveyStatus;
			surveyTitle = title;
			surveyDescription = description;
			surveyProgressView = surveyProgress;
			this.surveyImageContainer = surveyImageContainer;
			this.clickListener = surveyClickListener;
			surveyMetaDataView = surveyExtraMetaDataView;
			surveyPointView = surveyMetaDataPointView;
			surveyPoints = surveyMetaDataPoints;
			surveyDurationView = surveyMetaDataDurationView;
			surveyDuration = surveyMetaDataDuration;
		}
	}

}
