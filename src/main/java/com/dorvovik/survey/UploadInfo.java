/*
 * Tracks one upload batch: a list of survey answer files, each with its byte size, bytes sent,
 * bytes confirmed and a result string. The batch also holds target strings for end, failure and
 * timeout, plus a timeout value. The package-private totals walk the list to give the overall
 * size, the bytes sent but not yet confirmed, and the bytes confirmed.
 */
package com.dorvovik.survey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadInfo {
	/**
	 * getSurveyAnswers returns this list itself, so changes made through it affect the totals.
	 */
	private ArrayList<SurveyUploadInfo> surveyAnswers = new ArrayList<SurveyUploadInfo>();
	private String uploadId;
	private String endTarget;
	private String failTarget;
	private String timeoutTarget;
	private long timeout;

	public static class SurveyUploadInfo {
		private File file;
		private long size;
		private long sent;
		private long confirmed;
		private String result;


        public String getAnswerId() {
            String fn = getFile().getName();
            String parent = getFile().getParent();
            // Strips the trailing .survey from the file name and appends the parent directory name
            // minus its first character. For example, /data/s42/ans7.survey gives ans7.42. A file
            // name shorter than .survey makes substring throw.
            return fn.substring(0, fn.length() - ".survey".length()) + "." + parent.substring(parent.lastIndexOf('/') + 2);
        }

        public String getSurveyId() {
            // Follows the same directory-name rule as getAnswerId, so /data/s42/ans7.survey gives
            // 42.
            return getFile().getParent().substring(getFile().getParent().lastIndexOf('/') + 2);
        }

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public long getSent() {
			return sent;
		}

		public void setSent(long sent) {
			this.sent = sent;
		}

		public long getConfirmed() {
			return confirmed;
		}

		public void setConfirmed(long confirmed) {
			this.confirmed = confirmed;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public String getEndTarget() {
		return endTarget;
	}

	public void setEndTarget(String endTarget) {
		this.endTarget = endTarget;
	}

	public String getFailTarget() {
		return failTarget;
	}

	public void setFailTarget(String failTarget) {
		this.failTarget = failTarget;
	}

	public String getTimeoutTarget() {
		return timeoutTarget;
	}

	public void setTimeoutTarget(String timeoutTarget) {
		this.timeoutTarget = timeoutTarget;
	}

	public List<SurveyUploadInfo> getSurveyAnswers() {
		return surveyAnswers;
	}

	public void addSurveyAnswer(SurveyUploadInfo answer) {
		surveyAnswers.add(answer);
	}

	public boolean removeSurveyAnswer(SurveyUploadInfo answer) {
		// Relies on equals, which SurveyUploadInfo does not override, so only the same instance is
		// removed; returns false if it was absent.
		return surveyAnswers.remove(answer);
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	long totalSize() {
		long total_size = 0L;
		for (SurveyUploadInfo survey_answer : surveyAnswers) {
			long size = survey_answer.getSize();
			total_size += size;
		}
		return total_size;
	}

	long inFlight() {
		long inflight = 0L;
		for (SurveyUploadInfo survey_answer : surveyAnswers) {
			long sent = survey_answer.getSent();
			long confirmed = survey_answer.getConfirmed();
			// Adds, per answer, the bytes sent but not yet confirmed; for example, sent 100 and
			// confirmed 60 add 40.
			inflight += sent - confirmed;
		}
		return inflight;
	}

	long totalConfirmed() {
		long total_confirmed = 0L;
		for (SurveyUploadInfo survey_answer : surveyAnswers) {
			long confirmed = survey_answer.getConfirmed();
			total_confirmed += confirmed;
		}
		return total_confirmed;
	}
}
