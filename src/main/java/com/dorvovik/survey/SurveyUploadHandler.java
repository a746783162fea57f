/*
 * Uploads saved survey answer files to the server in segments sent as binary packets, tracking
 * each answer's sent and confirmed byte counts in one UploadInfo stored under CURRENT.
 * uploadSavedSurveys queues files and calls continueUpload, which sends segments until the
 * in-flight window is full. compassAnswerPartReceipt handles each server receipt: it advances the
 * confirmed count, deletes finished files, and then either calls continueUpload again or ends the
 * upload by invoking the end target. Connection hooks rewind unconfirmed bytes and resume sending,
 * and an optional Timer fires a timeout target if the upload is still current. The methods that
 * touch upload state synchronize on the handler, and an Android progress dialog shows the
 * confirmed percentage.
 */
package com.dorvovik.survey;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.TextBox;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyUploadHandler extends Re4ctorPlugin {
	/**
	 * Fallbacks passed to getStyleInteger for the segment bounds and flow-control limits; the
	 * section style keys read in currentSegmentSize and continueUpload can override them.
	 */
	public static int SEGMENT_MIN_SIZE = 100;
	public static int SEGMENT_MAX_SIZE = 25000;
	public static int MAX_SEGMENTS_PER_ANSWER = 4;
	public static int MAX_SEGMENTS_IN_FLIGHT = 8;
	
	/**
	 * The only key the shown code uses in uploadInfo, so the map holds at most one upload, the
	 * active one.
	 */
	public static String CURRENT = "current";
	private ProgressDialog uploadDialog;
	
    public ReactorController reactorController;
    private Map<String, UploadInfo> uploadInfo = new HashMap<String, UploadInfo>();
	/**
	 * Null when no timeout is armed; timerTask is the task currently scheduled on it and is
	 * replaced each time a receipt restarts the countdown.
	 */
	private Timer timeoutTimer;
	private UploadTimerTask timerTask;

	
	@Override
	public void handleHook(String hook_name, Map<String, Object> data) {
		// Rewinds each pending answer's sent offset to its confirmed offset, so bytes sent but not
		// acknowledged on the lost connection are sent again.
		if ("connectStart".equals(hook_name)) {
			// connect start, put unconfirmed into unsent
			resetSentAndUnconfirmed();
		}
		
		if ("connectSuccess".equals(hook_name)) {
			// resume sending after the connection is up
			continueUpload(reactorController);
		}
	}
	
	/**
	 * Once the CURRENT entry is removed, later receipts, continueUpload calls and any pending
	 * timer task find no match, so the upload stops without invoking its end, fail or timeout
	 * target.
	 */
	private synchronized void cancelCurrentUpload() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		uploadInfo.remove(CURRENT);
	}
	
	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String tgt) {
		boolean return_value = false;
		
		// "unload" only hides the progress dialog and still returns false.
		if (Script.isMacro(tgt, "unload")) {
			doUploadDialog(false, null, section, null);
		}
		
		if (Script.isMacro(tgt, "lc_cancel_upload")) {
			cancelCurrentUpload();
			return_value = true;	
		}
		
		return return_value;
	}
	
	/**
	 * Keeps the UploadInfo it was created for; run compares it by identity with CURRENT, so a task
	 * left over from a cancelled or finished upload does nothing.
	 */
	public class UploadTimerTask extends TimerTask implements Runnable {
		private UploadInfo currentUpload;
		
		UploadTimerTask(UploadInfo current_upload) {
			currentUpload = current_upload;
		}
		
		@Override
		public void run() {
			synchronized(SurveyUploadHandler.this) {
				if (currentUpload == uploadInfo.get(CURRENT)) {
					String timeout_target = currentUpload.getTimeoutTarget();
					reactorController.getCurrentSection().invokeTarget(timeout_target);
					// After the timeout target runs, the end and fail targets become "__null", so
					// a later completion of the same upload invokes "__null" instead of the
					// original targets.
					setUploadEndAndFailTarget(null, null);
					timeoutTimer = null;
				}
			}
		}
	}

	// this is fetching the list of saved surveys, queue them for upload
	// and start the upload. It also sets the end and fail target
	public synchronized void uploadSavedSurveys(String survey_obj_id, ReactorSection section, String receipt_target, String fail_target, String timeout, String timeout_target) {
		File[] survey_folders;
		
		// A non-empty survey_obj_id limits the scan to that survey's store folder; otherwise every
		// survey object folder is scanned.
		if (survey_obj_id != null && survey_obj_id.length() != 0) {
			survey_folders = new File[] { SurveyFileStore.getSurveyStoreFolder(survey_obj_id) };
		} else {
			survey_folders = SurveyFileStore.listSurveyObjectFolders();
		}
		
		File[] survey_array = new File[0];
			
		if (survey_folders != null) {
			for (int j = 0; j < survey_folders.length; j++) {
				File[] files = survey_folders[j].listFiles();
				if (files != null) {
					// Appends each folder's listing to survey_array by copying into a larger
					// array; a folder whose listFiles returns null is skipped.
					int start = survey_array.length;
					File[] old_survey_array = survey_array; 
					survey_array = new File[survey_array.length + files.length];
					System.arraycopy(old_survey_array, 0, survey_array, 0, old_survey_array.length);
					for (int i = 0; i < files.length; i++) {
						survey_array[start + i] = files[i];
					}
				}
			}
		}
		
		UploadInfo current = uploadInfo.get(CURRENT);
		
		int sent_surveys = survey_array.length;
		Console.println("Fetched array with surveys:" + sent_surveys);
		// With no files, the receipt target is invoked at once, and no upload state or timer is
		// created.
		if (sent_surveys == 0) {
			section.invokeTarget(receipt_target);
			Console.println("There are no saved surveys to upload.");
		} else {
			// An active upload is reused so new files join it; a new one takes the current time in
			// milliseconds as its id, which receipts must echo back.
			if (current == null) {
				current = new UploadInfo();
				
				long millis = (new Date()).getTime();
				
				String upload_id = String.valueOf(millis);
				current.setUploadId(upload_id);
				uploadInfo.put(CURRENT, current);
			}

			current.setEndTarget(receipt_target);
			current.setFailTarget(fail_target == null ? receipt_target : fail_target);
			
			Set<File> existing_survey_files = new HashSet<File>();
			
			List<UploadInfo.SurveyUploadInfo> surveys_to_remove = new ArrayList<UploadInfo.SurveyUploadInfo>();
			
			List<UploadInfo.SurveyUploadInfo> survey_answers = current.getSurveyAnswers();
			
			// Answers that already have a result are dropped, and pending ones record their files
			// so a rescan does not queue them twice; the removal happens after this loop because
			// changing a standard list during a for-each over it breaks the iteration.
			for (UploadInfo.SurveyUploadInfo survey_answer : survey_answers) {
				String result = survey_answer.getResult();
				
				if (result != null) {
					surveys_to_remove.add(survey_answer);
				} else {
					existing_survey_files.add(survey_answer.getFile());
				}
			}
			
			for (UploadInfo.SurveyUploadInfo survey_answer : surveys_to_remove) {
				survey_answers.remove(survey_answer);
			}
			
			int length = survey_array.length;
			for (int i = 0; i < length; i++) {
				File file = survey_array[i];
				
				if (!existing_survey_files.contains(file)) {
					UploadInfo.SurveyUploadInfo file_dic = new UploadInfo.SurveyUploadInfo();
					file_dic.setFile(file);
					
					long fs = file.length() + 2; // total packet size: the file's 4-byte prefix is sent as a 6-byte header
					
					// Example: a 1,000-byte file gets size 1,002, made of the 6 header bytes plus
					// file bytes 4 to 999 (996 bytes).
					file_dic.setSize(fs);
					file_dic.setSent(0);
					file_dic.setConfirmed(0);
					current.addSurveyAnswer(file_dic);
				}
			}
			
			continueUpload(reactorController);
			
			// The timeout is armed only when both strings are non-empty; a non-numeric timeout is
			// silently ignored and leaves no timer, and any earlier timer is cancelled so only one
			// countdown runs.
			if (timeout != null && timeout_target != null && timeout.length() > 0 && timeout_target.length() > 0) {
				try {
					long timeoutms = Long.valueOf(timeout);
					current.setTimeout(timeoutms);
					current.setTimeoutTarget(timeout_target);
					
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer = null;
					}
					
					timeoutTimer = new Timer();
					timerTask = new UploadTimerTask(current);
					timeoutTimer.schedule(timerTask, timeoutms);
				} catch (NumberFormatException e) {
				}
			}
		}
	}
	
	/**
	 * Segment size is one fiftieth of the upload's total size, clamped to the style bounds: a
	 * total of 100,000 gives 2,000, 3,000 gives 60 raised to 100, and 2,000,000 gives 40,000 cut
	 * to 25,000. CURRENT must be present, since current is used without a null check.
	 */
	private long currentSegmentSize() {
		int min_size = reactorController.getCurrentSection().getStyleInteger("compass-upload-segment-min-size", null, SEGMENT_MIN_SIZE);
		int max_size = reactorController.getCurrentSection().getStyleInteger("compass-upload-segment-max-size", null, SEGMENT_MAX_SIZE);
		
		UploadInfo current = (UploadInfo)uploadInfo.get(CURRENT);
		long segment_size = current.totalSize() / 50;
		
		if (segment_size < min_size) {
			segment_size = min_size;
		}
		
		if (segment_size > max_size) {
			segment_size = max_size;
		}
		
		return segment_size;
	}
	
	private synchronized void continueUpload(ReactorController rc) {
		UploadInfo current_upload = (UploadInfo)uploadInfo.get(CURRENT);

		if (current_upload != null) {
			List<UploadInfo.SurveyUploadInfo> survey_answers = current_upload.getSurveyAnswers();
			
			if (survey_answers.size() == 0) {
				// no answers to send so return
			} else {
				long upload_seg_size = currentSegmentSize();
				
				long max_segments_in_flight = reactorController.getCurrentSection().getStyleInteger("compass-upload-max-segments-in-flight", null, MAX_SEGMENTS_IN_FLIGHT);
				long max_segments_per_answer = reactorController.getCurrentSection().getStyleInteger("max-segments-per-answer", null, MAX_SEGMENTS_PER_ANSWER);
				
				// Example: with segment 2,000, 8 in flight and 4 per answer, the window is 16,000
				// and the per-answer limit 8,000, and the loop keeps going while inFlight is below
				// 14,000.
				long max_bytes_in_flight = upload_seg_size * max_segments_in_flight;
				long max_bytes_per_answer = upload_seg_size * max_segments_per_answer;
				
				while (current_upload.inFlight() < max_bytes_in_flight - upload_seg_size) {
					int loop_sent = 0;
					
					// Each pass sends at most one segment per answer, so answers take turns.
					for (UploadInfo.SurveyUploadInfo survey_answer : survey_answers) {
						try {
							long offset = survey_answer.getSent();
							long size = survey_answer.getSize();
							
							if (offset != size) {
								String result = survey_answer.getResult();
								
								if (result == null) {
									long confirmed = survey_answer.getConfirmed();
	
									if (offset - confirmed <= max_bytes_per_answer) {
										// The final segment is whatever remains; an answer of size
										// 1,002 with 2,000-byte segments goes out in one segment
										// of 1,002.
										long segment_size = size - offset;
										
										if (segment_size > upload_seg_size) {
											segment_size = upload_seg_size;
										}
										
										byte[] segment_data = new byte[(int) segment_size];
																				
										if (offset == 0) {
											// the first segment starts with a 6-byte header built here,
											// in place of the first 4 bytes of the saved file
											ByteArrayOutputStream segment_data2 = new ByteArrayOutputStream(6);
											DataOutputStream dout = new DataOutputStream(segment_data2);
											dout.writeShort(37);
											// The length field counts the bytes after the 6-byte
											// header, so size 1,002 writes 996.
											dout.writeInt((int) (size - 6));
											byte[] header = segment_data2.toByteArray();
											int h = header.length;
											System.arraycopy(header, 0, segment_data, 0, h);
											RandomAccessFile raf = new RandomAccessFile(survey_answer.getFile(), "r");
											raf.seek(4);
											raf.readFully(segment_data, 6, (int) (segment_size - 6));
											raf.close();
										} else {
											RandomAccessFile raf = new RandomAccessFile(survey_answer.getFile(), "r");
											// Because the header is two bytes longer than the file
											// prefix it replaces, packet offset n maps to file
											// byte n-2; packet offset 2,000 reads the file from
											// byte 1,998.
											raf.seek(offset - 2);
											raf.readFully(segment_data);
											raf.close();
										}
										
										ByteArrayOutputStream bout = new ByteArrayOutputStream();
										DataOutputStream dout = new DataOutputStream(bout);
										
										// Payload layout: the upload id and answer id as
										// modified-UTF strings, then total size, offset and
										// segment length as 8-byte longs, then the segment bytes.
										dout.writeUTF(current_upload.getUploadId());
										dout.writeUTF(survey_answer.getAnswerId());
										dout.writeLong(size);
										dout.writeLong(offset);
										dout.writeLong(segment_size);
										dout.write(segment_data, 0, segment_data.length);
										
										dout.flush();
										
										byte[] data = bout.toByteArray();
										
										BinaryPacket bp = new BinaryPacket("compassAnswerPart", data);
										rc.sendPacket(bp);
	
										// Sent advances as soon as the packet is handed off; only
										// receipts raise confirmed, and connectStart rewinds sent
										// back to confirmed.
										survey_answer.setSent(offset + segment_size);
										
										loop_sent += segment_size;
									}
								}
							}
						} catch (FileNotFoundException e) {
							// An I/O error on one answer is printed and leaves its sent offset
							// unchanged, and the loop moves on to the next answer.
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					// A pass that sent nothing means every answer is complete, has a result, or is
					// at its per-answer limit; the next receipt or reconnect calls this method
					// again.
					if (loop_sent == 0) {
						return;
					}
				}
			}
		}
	}
	
	public static String RECEIPT_UPLOAD_ID = "upload_id";
	public static String RECEIPT_ANSWER_ID = "answer_id";
	public static String RECEIPT_RESPONSE = "response";
	public static String RECEIPT_OFFSET = "offset";
	public static String RECEIPT_SEGMENT_SIZE = "segment_size";
	public static String RECEIPT_PROGRESS = "progress";

	public void binaryPacketArrived(BinaryPacket bp) {
		String type = bp.getBinaryType();
		// Other binary packet types are ignored here.
		if ("compassAnswerPartReceipt".equals(type)) {
			Console.println("binary packet");
			compassAnswerPartReceipt(bp);
		}
	}
	
	// handles the server's receipt for an uploaded answer part
	private synchronized void compassAnswerPartReceipt(BinaryPacket bp) {
		try {
			// The receipt is JSON text decoded with the platform default charset; a missing key
			// throws JSONException, which is printed below, and the whole receipt is dropped.
			JSONObject receipt = new JSONObject(new String(bp.getBinaryData()));

			String upload_id = receipt.getString(RECEIPT_UPLOAD_ID);
			String answer_id = receipt.getString(RECEIPT_ANSWER_ID);
			String response = receipt.getString(RECEIPT_RESPONSE);
			
			UploadInfo current_upload = uploadInfo.get(CURRENT);
			
			if (current_upload != null) {
				// Receipts carrying an older upload id change nothing.
				if (!current_upload.getUploadId().equals(upload_id)) {
					Console.println("Upload ID " + upload_id + "did not match the current upload " + current_upload.getUploadId() + ", discarding receipt.");
				} else {
					List<UploadInfo.SurveyUploadInfo> survey_answers = current_upload.getSurveyAnswers();
					
					if (survey_answers.size() == 0) {
						// return, because nothing to continue upload for
					} else {
						boolean upload_done = true;
						
						for (UploadInfo.SurveyUploadInfo survey_answer : survey_answers) {
							if (survey_answer.getAnswerId().equals(answer_id)) {
								File file = survey_answer.getFile();
								
								long receipt_offset = receipt.getLong(RECEIPT_OFFSET);
								long receipt_size = receipt.getLong(RECEIPT_SEGMENT_SIZE);
		
								long answer_size = survey_answer.getSize();
								
								String result = survey_answer.getResult();
				
								if (result == null) {
									long prev_confirmed = survey_answer.getConfirmed();
									
									// Example: with 4,000 confirmed, a receipt at offset 2,000 of
									// size 2,000 gives 4,000 and is ignored; offset 4,000 of size
									// 2,000 raises it to 6,000; offset 6,000 leaves a gap and is
									// dropped.
									if (receipt_offset <= prev_confirmed) {
										// only receipts that extend the confirmed range are counted
										long new_confirmed = receipt_offset + receipt_size;
										
										if (prev_confirmed < new_confirmed) {
											survey_answer.setConfirmed(new_confirmed);
											
											String survey_id = survey_answer.getSurveyId();
											Map<String, Object> hook_data = new HashMap<String, Object>();
											hook_data.put("receipt", receipt);
											hook_data.put("survey_id", survey_id);
											hook_data.put("progress", uploadProgress(survey_answer.getSurveyId()));
											
											// The hook fires before the response is checked, so
											// failed responses also report progress.
											reactorController.getHookManager().throwHook("compassAnswerUploadReceipt", hook_data);
											
											if (!"OK".equals(response)) {
												Console.println("Uploading of answer " + file.getName() + " failed, response: " + response);
												// InvalidPart rewinds sent and confirmed to the
												// server's progress so sending resumes from there;
												// any other non-OK response marks the answer failed
												// and moves the fail target into the end target, so
												// the final invoke reports failure.
												if ("InvalidPart".equals(response)) {
													long server_progress = receipt.getLong(RECEIPT_PROGRESS);
													survey_answer.setSent(server_progress);
													survey_answer.setConfirmed(server_progress);
												} else {
													survey_answer.setResult(response);
													current_upload.setEndTarget(current_upload.getFailTarget());
												}
											} else if (new_confirmed < answer_size) {
												// more parts of this answer still to be confirmed
											} else {
												// it was confirmed the entire answer was uploaded
												Console.println("Finished uploading survey answer " + file.getName());
												survey_answer.setResult(response);
												
												// The file is deleted only after the whole answer is
												// confirmed; deleting the parent folder succeeds
												// only once it is empty.
												if (file.delete()) {
													Console.println("Saved survey file deleted!");
												} else {
													Console.println("Error deleting file");
												}
												
												file.getParentFile().delete();

												Map<String, Object> hook_data2 = new HashMap<String, Object>();
												reactorController.getHookManager().throwHook("compassAnswerUploadCompleted", hook_data2);
											}
										}
									}
								}
							}
							
							// upload_done stays true only if every answer in the list has a
							// result, including those this receipt did not name.
							String result = survey_answer.getResult();
							if (result == null) {
								upload_done = false;
							}
						}
						
						if (uploadDialog != null) {
							uploadDialog.setProgress(uploadPercentage());
						}

						// no instances in progress
						if (upload_done) {
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timerTask = null;
								timeoutTimer = null;
							}
							
							Console.println("Survey answer upload done!");
							String end_target = current_upload.getEndTarget();
							reactorController.getCurrentSection().invokeTarget(end_target);
							uploadInfo.remove(CURRENT);
							if (uploadDialog != null) {
								uploadDialog.dismiss();
								uploadDialog = null;
							}
						} else {
							continueUpload(reactorController);
							// Otherwise sending continues and the countdown restarts with the
							// stored timeout, so the timeout measures time since the last receipt,
							// not since the start; this happens only while a timer exists.
							if (timeoutTimer != null && timerTask != null) {
								timerTask.cancel();
								timerTask = null;
								long timeout = current_upload.getTimeout();
								timerTask = new UploadTimerTask(current_upload);
								timeoutTimer.schedule(timerTask, timeout);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fraction of the whole upload confirmed so far, or 0 when no upload is active.
	 */
	synchronized double uploadProgress() {
		long total_size = 0;
		long total_confirmed = 0;
	
		UploadInfo current_upload = uploadInfo.get(CURRENT);
		
		double d;
		
		if (current_upload == null) {
			d = 0.0;
		} else {
			total_size = current_upload.totalSize();
			total_confirmed = current_upload.totalConfirmed();
			d = ((double) total_confirmed)	/ ((double)total_size);
		}
		
		return d;
	}
	
	/**
	 * The cast truncates, so a progress of 0.456 gives 45, on the same 0 to 100 scale as the
	 * dialog's max.
	 */
	int uploadPercentage() {
		int percentage = (int)(uploadProgress() * 100.0);
		
		return percentage;
	}
	
	public void showUploadDialog(TextBox upload_dialog, ReactorSection section, UserInterface source) {
		doUploadDialog(true, upload_dialog, section, source);
	}
	
	/**
	 * Null targets are stored as "__null"; without an active upload nothing changes.
	 */
	public synchronized void setUploadEndAndFailTarget(String end_target, String fail_target) {
		UploadInfo current_upload = uploadInfo.get(CURRENT);
		
		if (current_upload != null) {
			if (fail_target == null) {
				fail_target = "__null";
			}
			if (end_target == null) {
				end_target = "__null";
			}

			current_upload.setEndTarget(end_target);
			current_upload.setFailTarget(fail_target);
		}
	}
	
	/**
	 * Sums size and confirmed over answers whose survey id matches, and returns 1 when none match;
	 * answers of size 1,000 and 3,000 with 1,000 each confirmed give 0.5.
	 */
	public synchronized float uploadProgress(String survey_id) {
		UploadInfo current_upload = uploadInfo.get(CURRENT);
		
		if (current_upload == null) {
			return 0;
		}
		
		ArrayList<UploadInfo.SurveyUploadInfo> all_answers = new ArrayList<UploadInfo.SurveyUploadInfo>();
		List<UploadInfo.SurveyUploadInfo> survey_answers = current_upload.getSurveyAnswers();
		
		if (survey_answers.size() == 0) {
			return 0;
		} else {
			all_answers.addAll(survey_answers);
			
			long total_size = 0;
			long total_confirmed = 0;
			
			for (UploadInfo.SurveyUploadInfo info : all_answers) {
				if (info.getSurveyId().equals(survey_id)) {
					long size = info.getSize();
					long confirmed = info.getConfirmed();
					
					total_size += size;
					total_confirmed += confirmed;
				}
			}
			
			return total_size == 0 ? 1 : (float) ((double) total_confirmed / (double) total_size);
		}
	}	
	
	/**
	 * Answers that already have a result keep their offsets; only pending ones are rewound.
	 */
	private synchronized void resetSentAndUnconfirmed() {
		UploadInfo current = uploadInfo.get(CURRENT);
		
		if (current != null) {
			List<UploadInfo.SurveyUploadInfo> survey_answers = current.getSurveyAnswers();
			
			if (survey_answers.size() == 0) {
				// return, because nothing to continue upload for
			} else {
				for (UploadInfo.SurveyUploadInfo answer : survey_answers) {
					long confirmed = answer.getConfirmed();
					String result = answer.getResult();
					if (result == null) {
						answer.setSent(confirmed);
					}
				}
			}
		}
	}
	
	/**
	 * The first command's target and label are read on the calling thread, and the dialog is
	 * created or dismissed on the UI thread through runOnUiThread.
	 */
	public void doUploadDialog(final boolean show, final TextBox text_box, final ReactorSection section, final UserInterface ui) {
		CommandObject temp_command = null;
		String temp_target = null;
		String temp_label = null;
		
		if (text_box != null && text_box.getCommandCount() >= 1) {
			temp_command = (CommandObject)section.getObject(text_box.getCommandId(0));
			
			if (temp_command != null) {
				temp_target = text_box.getCommandTarget(0);
				temp_label = temp_command.getLabel();
			}
		}
		
		final CommandObject command = temp_command;
		final String target = temp_target;
		final String cmd_label = temp_label;
		
		Runnable upload_dialog_task = new Runnable() {
			@Override
			public void run() {
				if (show) {
					// Only one dialog exists at a time; a show request while one is open does
					// nothing.
					if (uploadDialog == null) {
						if (ui != null && ui instanceof Re4ctorViewController) {
							((Re4ctorViewController)ui).getStyleClass();
						}
						
						uploadDialog = new ProgressDialog(ReactorController.reactorController.getRootActivity());
						uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						uploadDialog.setMax(100);
						uploadDialog.setTitle(text_box.getTitle());
						
						// The positive button is added only when the text box's first command
						// resolves to a CommandObject; clicking it invokes that command's target
						// in the section.
						if (command != null) {
							uploadDialog.setButton(DialogInterface.BUTTON_POSITIVE, cmd_label, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										section.invokeTarget(target);
									}
								});
						}
						
						uploadDialog.show();
					}
				} else {
					// Hiding clears the field even when no dialog is showing, so the next show
					// builds a fresh one.
					if (uploadDialog != null) {
						uploadDialog.dismiss();
					}
					
					uploadDialog = null;
				}
			}
		};
		
		reactorController.getRootActivity().runOnUiThread(upload_dialog_task);
	}
}
