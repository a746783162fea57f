package com.dorvovik.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.content.DateInput;
import com.dorvovik.io.DataInputWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

/**
 * One class carries every answer kind; which fields hold data depends on the packet type, and the
 * per-type field order in writePacketData and readPacketData must stay in step.
 */
public class AnswerPacket extends ReactorPacket {
	
	public String answerSection; // section object id
	public String answerId; // object id
	
	public byte[] answerBuffer = null; // answer data for media answers
	String resourceName = "";
	String resourceFolder = "";
	public ReactorPacket[] ansPackets = null;
	public int answerNumber; // answer id for question type objects
	public String inputAnswer; // answer string for text and barcode answers
	String contentType;
	public Date dateAnswer;
	
	// data for questions with multiple answers
	public int[] answerIds;
	public boolean[] answerSelects;

	/** new answer packet with parsing */
	public AnswerPacket(int type, DataInputWrapper in) throws IOException {
		super(type);
		readPacketData(in);
	}

	/**
	 * new answer packet with no answer
	 */
	public AnswerPacket(int type, String section_id, String choice_id) {
		super(type);
		answerSection = section_id;
		answerId = choice_id;
	}

	/** new answer packet with number answer */
	public AnswerPacket(int type, String section_id, String choice_id, int answer_id) {
		super(type);
		answerSection = section_id;
		answerId = choice_id;
		answerNumber = answer_id;
	}

	/** new answer packet with both number and string data */
	public AnswerPacket(int type, String section_id, String choice_id, int answer_id, String answer) {
		super(type);
		answerSection = section_id;
		answerId = choice_id;
		answerNumber = answer_id;
		inputAnswer = answer;
	}
	
	/** new answer packet with multimedia data */
	public AnswerPacket(int type, String section_id, String choice_id, byte[] answer_buffer, String content_type) {
		super(type);
		answerSection = section_id;
		answerId = choice_id;
		answerBuffer = answer_buffer;
		contentType = content_type == null ? "" : content_type;
	}

	/**
	 * new answer packet with multiple selectable choices
	 */
	public AnswerPacket(int type, String section_id, String choice_id, int[] answer_ids, boolean[] answer_selects, String answer) {
		super(type);
		answerSection = section_id;
		answerId = choice_id;
		answerIds = answer_ids;
		answerSelects = answer_selects;
		inputAnswer = answer;
	}

	/** copy constructor, nested answer packets are copied too */
	public AnswerPacket(AnswerPacket ap) {
		super(ap.getType());
		answerSection = ap.answerSection;
		answerId = ap.answerId;
		answerBuffer = ap.answerBuffer;
		contentType = ap.contentType;
		resourceName = ap.resourceName;
		resourceFolder = ap.resourceFolder;
		answerNumber = ap.answerNumber;
		dateAnswer = ap.dateAnswer;
		if (ap.ansPackets != null) {
			ansPackets = new ReactorPacket[ap.ansPackets.length];
			for (int i = 0; i < ansPackets.length; i++) {
				if (ap.ansPackets[i] instanceof AnswerPacket) {
					ansPackets[i] = new AnswerPacket((AnswerPacket) ap.ansPackets[i]);
				} else {
					// non-answer packets are shared, not copied
					ansPackets[i] = ap.ansPackets[i];
				}
			}
		}
		answerIds = ap.answerIds;
		answerSelects = ap.answerSelects;
		inputAnswer = ap.inputAnswer;
	}

	/** new text answer */
	public AnswerPacket(String section, String object_id, String answer) {
		super(PACKET_TYPE_TEXT_ANSWER);
		answerSection = section;
		answerId = object_id;
		inputAnswer = answer;
	}
	
	/** new barcode answer */
	public AnswerPacket(String section, String object_id, String barcodeString, String barcodeType){
		super(PACKET_TYPE_TEXT_ANSWER);
		answerSection = section;
		answerId = object_id;
		inputAnswer = barcodeString;
		contentType = barcodeType;
	}

	/** new answer packet date type */
	public AnswerPacket(String section_id, String choice_id, Date ans) {
		super(PACKET_TYPE_DATE_ANSWER);
		answerSection = section_id;
		answerId = choice_id;
		dateAnswer = ans;
	}

	/**
	 * new answer packet with selected and not selected answer ids
	 */
	public AnswerPacket(String section_id, String choice_id, int[] answer_ids, boolean[] answer_selects) {
		super(PACKET_TYPE_MULTI_CHOICE_ANSWER);
		answerSection = section_id;
		answerId = choice_id;
		answerIds = answer_ids;
		answerSelects = answer_selects;
	}

	/**
	 * new answer packet with a list of the childrens answer packets
	 */
	public AnswerPacket(String section_id, String input_id, ReactorPacket[] ans_packets) {
		super(PACKET_TYPE_FORM_ANSWER);
		answerSection = section_id;
		answerId = input_id;
		ansPackets = ans_packets;
	}

	/**
	 * @return a multimedia answer data
	 */
	public byte[] getAnswerData() {
		return answerBuffer;
	}

	/**
	 * @return true if this answer is a multimedia answer
	 */
	public boolean isMultimedia() {
		return answerBuffer != null;
	}

	/**
	 * With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight without allocating
	 * pixels; if decoding fails, the options come back with those sizes unset.
	 */
	private BitmapFactory.Options getBitmapOptions(String currentphotopath) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		bmOptions.inPurgeable = true;
		try {
			BitmapFactory.decodeFile(currentphotopath, bmOptions);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bmOptions;
	}

	/**
	 * Expects "path|size|size|quality"; the larger size bounds both sides. Returns null for fewer
	 * than three parts, a failed decode or any exception.
	 */
	public byte[] getProcessedImageData(String img_path) {
		byte[] img_data = null;
		String[] i_path = img_path.split("\\|");
		if (i_path != null && i_path.length >= 3) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			BitmapFactory.Options bmOptions = getBitmapOptions(i_path[0]);
			Bitmap bm = null;
			try {
				int max_size = Integer.parseInt(i_path[1]);
				// Keeps the larger of the two sizes, so 800 and 1200 give a 1200 pixel limit.
				if (max_size < Integer.parseInt(i_path[2]))
					max_size = Integer.parseInt(i_path[2]);
				int compression = Integer.parseInt(i_path[3]);
				bmOptions.inJustDecodeBounds = false;
				int scaleFactor = 1;
				float scale = 1;
				// A limit of 0 keeps the image at full size and avoids a division by zero.
				if (max_size != 0) {
					// Coarse subsampling for the decode, e.g. 4000x3000 with limit 1000 gives
					// min(4, 3) = 3.
					scaleFactor = Math.min(bmOptions.outWidth / max_size, bmOptions.outHeight / max_size);
				}
				bmOptions.inSampleSize = scaleFactor;
				// Exact fit for the same example: min(1000/4000, 1000/3000) = 0.25, giving
				// 1000x750.
				if (max_size != 0 && (bmOptions.outWidth > max_size || bmOptions.outHeight > max_size)) {
					float scale_width = (float) max_size / bmOptions.outWidth;
					float scale_height = (float) max_size / bmOptions.outHeight;
					scale = Math.min(scale_width, scale_height);
				}
				// Never enlarges an image that is already within the limit.
				if(scale > 1){
					scale = 1;
				}
				// Saved before the full decode so the target size comes from the original
				// dimensions, not the subsampled ones.
				int orig_width = bmOptions.outWidth;
				int orig_height = bmOptions.outHeight;
				bm = BitmapFactory.decodeFile(i_path[0], bmOptions);
				if (bm != null) {
					if (scale != 1) {
						Bitmap new_bm = Bitmap.createScaledBitmap(bm, (int) (orig_width * scale), (int) (orig_height * scale), false);
						// The subsampled bitmap is freed as soon as its scaled copy exists.
						bm.recycle();
						bm = new_bm;
					}
					// compression is the JPEG quality, 0 to 100.
					bm.compress(Bitmap.CompressFormat.JPEG, compression, bout);
					img_data = bout.toByteArray();
					Console.println("new processed image size: " + img_data.length);
				}
			} catch (Throwable e) {
				Console.println("Could not scale image");
			} finally {
				try {
					bout.close();
					if (bm != null)
						bm.recycle();
				} catch (IOException e) {
					Console.println("Could not close stream: " + e.getMessage());
				}
			}
		}
		return img_data;
	}




	/**
	 * readPacketData must read these fields in the same order for each type. writeUTF rejects
	 * null, so answerSection and answerId must be set.
	 */
	public void writePacketData(DataOutputStream out) throws IOException {
		out.writeUTF(answerSection);
		out.writeUTF(answerId);
		switch (super.getType()) {
		case 9: // text answer
			out.writeUTF(inputAnswer);
			break;
		case 10: // choice answer
			// A choice answer travels as a short, so answer numbers outside -32768..32767 do not
			// survive the round trip.
			out.writeShort(answerNumber);
			break;
		case 11: // numeric answer
			out.writeInt(answerNumber);
			break;
		case 31: // multimedia answers
		case 35:
		case 36:
			// contentType must not be null here; the multimedia constructor turns null into "".
			out.writeInt(answerBuffer.length);
			out.write(answerBuffer);
			out.writeUTF(contentType);
			out.writeUTF(resourceName);
			out.writeUTF(resourceFolder);
			break;
		case 37: // form answer
			// Each child writes a full packet with its own type header, so the reader parses it
			// again with readParsePacket.
			out.writeShort(ansPackets.length);
			for (int i = 0; i < ansPackets.length; i++) { // write all childs
															// packets
				ansPackets[i].writePacket(out);
			}
			break;
		case 38: // date answer
			out.writeLong(dateAnswer.getTime());
			// The second field is either the formatted date or an empty string, depending on the
			// configuration flag; the default time zone ID always follows.
			if( Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix ){
				out.writeUTF( DateInput.dateToString( dateAnswer )) ;
			} else {
				out.writeUTF( "" );
			}
			out.writeUTF( TimeZone.getDefault().getID() );
			break;
		case 45: // multichoice answer
			// answerIds and answerSelects must have the same length; each id is written as a
			// short.
			out.writeShort(answerIds.length);
			for (int i = 0; i < answerIds.length; i++) {
				out.writeShort(answerIds[i]);
				out.writeBoolean(answerSelects[i]);
			}
			break;
		}
	}

	public void readPacketData(DataInputWrapper in) throws IOException {
		answerSection = in.readUTF();
		answerId = in.readUTF();
		switch (super.getType()) {
		case 9:
			inputAnswer = in.readUTF();
			break;
		case 10:
			answerNumber = in.readShort();
			break;
		case 11:
			answerNumber = in.readInt();
			break;
		case 31:
		case 35:
		case 36:
			int bsize = in.readInt();
			answerBuffer = in.readByteArray(bsize);
			contentType = in.readUTF();
			resourceName = in.readUTF();
			resourceFolder = in.readUTF();
			break;
		case 37:
			int size = in.readShort();
			// The array is AnswerPacket[], so a child that parses as another packet class throws
			// ArrayStoreException.
			ansPackets = new AnswerPacket[size];
			for (int i = 0; i < size; i++) { // read all childs packets
				ansPackets[i] = readParsePacket(in);
			}
			break;
		case 38:
			dateAnswer = new Date( in.readLong() );
			break;
		case 45:
			size = in.readShort();
			answerIds = new int[size];
			answerSelects = new boolean[size];
			for (int i = 0; i < size; i++) {
				answerIds[i] = in.readShort();
				answerSelects[i] = in.readBoolean();
			}
			break;
		}
	}

	/**
	 * @param choice_id
	 *            the answer number to check
	 * @return true if given answer number is selected. for choice question and
	 *         multichoice question
	 */
	public boolean isSelected(int choice_id) {
		boolean ret = true;
		if (super.getType() == 10) {
			ret = answerNumber == choice_id;
		} else if (super.getType() == 45) {
			for (int i = 0; i < answerIds.length; i++) {
				if (answerIds[i] == choice_id) {
					return answerSelects[i];
				}
			}
			ret = false;
		} else if (super.getType() == 9) {
			if( answerIds != null && answerIds.length > 0 ){
				for (int i = 0; i < answerIds.length; i++) {
					if (answerIds[i] == choice_id) {
						return answerSelects[i];
					}
				}
			}
			ret = answerNumber == choice_id;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * @param object_id
	 *            object id of an childs answer packet
	 * @return that childs answer packet
	 */
	public AnswerPacket getAnswerPacketWithObjectId(String object_id) {
		// All children must be AnswerPackets or the cast throws; the first child with a matching
		// id wins.
		if (ansPackets != null) {
			for (int i = 0; i < ansPackets.length; i++) {
				if (((AnswerPacket) ansPackets[i]).answerId.equals(object_id)) {
					return (AnswerPacket) ansPackets[i];
				}
			}
		}
		return null;
	}

	/** @return last answerpacket of form answerpacket */
	public AnswerPacket getLastAnswerPacket() {
		// Requires at least one child when ansPackets is set.
		return ansPackets == null ? null : (AnswerPacket) ansPackets[ansPackets.length - 1];
	}

	/** set a new form answer in old answer packet */
	public void setFormAnswer(AnswerPacket ap) {
		// A child is replaced only when both its section and its object id match; ansPackets must
		// not be null.
		for (int i = 0; i < ansPackets.length; i++) {
			AnswerPacket a = (AnswerPacket) ansPackets[i];
			// check ids of sections and objects and change old value
			if (a.answerSection.equals(ap.answerSection) && a.answerId.equals(ap.answerId)) {
				ansPackets[i] = ap;
				return;
			}
		}
		// if not found add it normaly
		addFormAnswer(ap);
	}

	/** append a new form answer to the form answer packet */
	public void addFormAnswer(AnswerPacket ap) {
		// The array grows by one on every call and from then on is typed AnswerPacket[].
		AnswerPacket[] aps = new AnswerPacket[ansPackets.length + 1];
		System.arraycopy(ansPackets, 0, aps, 0, ansPackets.length);
		aps[ansPackets.length] = ap;
		ansPackets = aps;
	}

	public void printRecursive() {
		Console.println(toString());
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		switch (getType()) {
		case 45: // a multiple choice answer, has answer
					// ids listed
			sb.append("MULTICHOICEANSWER sec=" + answerSection + ", obj=" + answerId + ", len=" + answerIds.length + " selected=");
			int spos = sb.length();
			for (int i = 0; i < answerIds.length; i++) {
				if (answerSelects[i]) {
					if (sb.length() > spos) {
						sb.append(',');
					}
					sb.append(answerIds[i]);
				}
			}
			if (spos == sb.length()) {
				sb.append("none");
			}
			return sb.toString();
		case 37: // a form answer, has answer packets listed
			sb.append("FORMANSWER sec=" + answerSection + ", obj=" + answerId + ", len=" + ansPackets.length + " {");
			sb.append('\n');
			// Each child is indented by one tab, but only on its first line.
			for (int i = 0; i < ansPackets.length; i++) {
				sb.append('\t');
				sb.append(((AnswerPacket) ansPackets[i]).toString());
				sb.append('\n');
			}
			sb.append("} sec=" + answerSection + ", obj=" + answerId);
			return sb.toString();
		case 9:
			return "TEXTANSWER sec=" + answerSection + ", obj=" + answerId + ", ans=" + inputAnswer;
		case 10:
			return "CHOICEANSWER sec=" + answerSection + ", obj=" + answerId + ", num=" + answerNumber;
		case 11:
			return "NUMERICANSWER sec=" + answerSection + ", obj=" + answerId + ", num=" + answerNumber;
		case 31:
		case 35:
		case 36:
			return "MULTIMEDIAANSWER sec=" + answerSection + ", obj=" + answerId + ", type=" + getType() + ", len=" + (answerBuffer == null ? "-" : ""+answerBuffer.length) + ", content_type=" + contentType;
		case 38:
			return "DATEANSWER sec=" + answerSection + ", obj=" + answerId + ", date=" + dateAnswer.getTime();
		}
		return "?";
	}


	/**
	 * Selected ids are joined without spaces, e.g. ids {3,5,7} with selects {true,false,true} give
	 * "3,7". Form, media and date answers give "", and a text answer can give null.
	 */
	public String asString() {
		switch (getType()) {
		case 45: // a multiple choice answer, has answer
					// ids listed
			StringBuffer sb = new StringBuffer();
			int spos = sb.length();
			for (int i = 0; i < answerIds.length; i++) {
				if (answerSelects[i]) {
					if (sb.length() > spos) {
						sb.append(",");
					}
					sb.append(answerIds[i]);
				}
			}
			return sb.toString();
		case 37: // a form answer, has answer packets listed
			return "";
		case 9:
			return inputAnswer;
		case 10:
			return String.valueOf(answerNumber);
		case 11:
			return String.valueOf(answerNumber);
		case 31:
		case 35:
		case 36:
			return "";
		case 38:
			return "";
		}
		return "";
	}

	/** @return true if the type is an answer packet type */
	public static boolean isAnswerPacketType(int type) {
		switch (type) {
		case 45: // a multiple choice answer
		case 37: // a form answer
		case 31: // a multimedia answer
		case 35:
		case 36:
		case 9:
		case 10:
		case 11:
		case 38:
			return true;
		}
		return false;
	}

	/** @return an answer id from a choice question */
	public int getChoiceAnswerId() {
		return answerNumber;
	}

	/**
	 * @return an array of selected answer ids (from multiquestion) or in case
	 *         of a choicequestion, an array with the only selected answerid
	 */
	public int[] getSelectedAnswers() {
		int[] selected;
		if (getType() == 45) {
			// Counting first sizes the result exactly, so it has no unused slots.
			int size = getAmountOfAnsweredSelections();
			selected = new int[size];
			int count = 0;
			for (int i = 0; i < answerIds.length; i++) {
				if (answerSelects[i]) {
					selected[count++] = answerIds[i];
				}
			}
		} else if (getType() == 10) {
			selected = new int[] { answerNumber };
		} else {
			Console.println("getSelectedAnswers() does not work on packet type: " + getType());
			selected = new int[0];
		}
		return selected;
	}

	/**
	 * @return an array of selected answer ids as strings (from multiquestion)
	 *         or in case of a choicequestion, an array with the only selected
	 *         answerid
	 */
	public String[] getSelectedStringAnswerIds() {
		Console.println("getSelectedStringAnswerIds... is textanswer? " + (getType() == 9) + ", type is " + getType());
		String[] ss;

		if( getType() != 9 ){
			// could be multi choice or choice, compatible
			int[] selected_int_ids = getSelectedAnswers();
			if (selected_int_ids.length > 0) {
				ss = new String[selected_int_ids.length];
				for (int i = 0; i < ss.length; i++) {
					ss[i] = String.valueOf(selected_int_ids[i]);
				}
			} else {
				ss = ReactorController.EMPTY_STRING_ARRAY;
			}
		} else {
			// could be text answer, split by "," and make string array
			if( inputAnswer == null || inputAnswer.length() == 0 ){
				ss = ReactorController.EMPTY_STRING_ARRAY;
			} else {
				Console.println("inputAnswer: " + inputAnswer);
				// we behave just like MULTICHOICE here, answers are delimited by comma
				ss = inputAnswer.split(",");
			}
		}


		return ss;
	}

	/** @return Amount of answered selections of a multichoice question */
	public int getAmountOfAnsweredSelections() {
		int count;
		if (getType() == 45) {
			count = 0;
			for (int i = 0; i < answerSelects.length; i++) {
				if (answerSelects[i]) {
					count++;
				}
			}
		} else {
			count = 0;
		}
		return count;
	}

	/** writes a question answer local format */
	public void writeLocalFormat(DataOutputStream out) throws IOException {
		// The "rp" marker tells readLocalFormat to parse a full packet.
		out.writeUTF("rp");
		writePacket(out);
	}

	/** 
	 * reads a question answer from a local format
	 */
	public static AnswerPacket readLocalFormat(DataInputStream in) throws IOException {
		String type = in.readUTF();
		// "map" is handed to MediaAnswerPacket; any other marker gives null.
		return type.equals("rp") ? (AnswerPacket) readParsePacket(in) : (type.equals("map") ? MediaAnswerPacket.parseLocalFormat(in) : null);
	}

	public String getContentType() {
		return contentType;
	}

}
