package com.dorvovik;

import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Class to help do HTTP requests to a server.
 */
public class ReactorHTTPRequest {

	/** URL where the request is sent. */
	private String requestURL;

	/** For a post method, this string holds the data that is posted. */
	private String submitData;

	/** Name of the section that is invoked if the request is completed
	 *  successfully. */
	private String successTarget;

	/** Name of the section that is invoked if the request fails. */
	private String failTarget;

	/** The view controller that the request originates from. */
	private Re4ctorViewController sourceViewController;


	/**
	 * Creates a new HTTP request with the specified request URL.
	 * @param url the request URL
	 */
	public ReactorHTTPRequest(String url) {
		this.requestURL = url;
	}


	/**
	 * Returns the request URL.
	 * @return the request URL
	 */
	public String getRequestURL() {
		return this.requestURL;
	}

	/**
	 * Sets the request URL.
	 * @param req_url the request URL
	 */
	public void setRequestURL(String req_url) {
		this.requestURL = req_url;
	}


	/**
	 * Returns the string that represents the data submitted in the request.
	 * @return the submitted data string
	 */
	public String getSubmitData() {
		return this.submitData;
	}

	/**
	 * Sets the string that will be submitted in the POST request.
	 * @param submit_data the request data
	 */
	public void setSubmitData(String submit_data) {
		this.submitData = submit_data;
	}


	/**
	 * Returns the name of the next section to be invoked if the request completes successfully.
	 * @return the target section name if the request is successful
	 */
	public String getSuccessTarget() {
		return this.successTarget;
	}

	/**
	 * Sets the name of the next section to be invoked if the request completes successfully.
	 * @param success_target the target section name if the request is successful
	 */
	public void setSuccessTarget(String success_target) {
		this.successTarget = success_target;
	}


	/**
	 * Returns the name of the next section to be invoked if the request fails.
	 * @return the target section name if the request fails
	 */
	public String getFailTarget() {
		return this.failTarget;
	}

	/**
	 * Sets the name of the next section to be invoked if the request fails.
	 * @param fail_target the target section name if the request fails
	 */
	public void setFailTarget(String fail_target) {
		this.failTarget = fail_target;
	}


	/**
	 * Returns the view controller that the request originates from.
	 * @return the source view controller
	 */
	public Re4ctorViewController getSourceViewController() {
		return this.sourceViewController;
	}

	/**
	 * Sets the view controller that the request originates from.
	 * @param src_view_controller the source view controller
	 */
	public void setSourceViewController(Re4ctorViewController src_view_controller) {
		this.sourceViewController = src_view_controller;
	}


	/**
	 * Does the request in a background thread.
	 */
	public void startRequest() {
		// The request runs on its own thread so that network I/O never blocks the UI; every target
		// is handed back to the UI thread through runOnUiThread.
		Thread thr = new Thread() {
			public void run() {
				try {
					doRequest();
				} catch (Exception e) {
					// Any exception from the request, including a malformed URL or unparsable
					// JSON, ends in the fail target.
					Console.println("Could not perform HTTP reqeust", e);

					invokeTarget(failTarget);
				}
			}

			public void invokeTarget(String target) {
				// A null target is skipped silently, so a request without a success or fail target
				// simply ends without navigation.
				if (target != null) {
					// Section invocation touches views, so it is posted to the root activity's UI
					// thread instead of running on this worker thread.
					sourceViewController.getSection()
						.getReactorController().getRootActivity()
						.runOnUiThread(
							new Runnable() {
								public void run() {
									try {
										sourceViewController.invokeTarget(target);
									} catch (Exception e) {
										Console.println("Could not invoke target", e);
									}
								}
							}
						);
				}
			}

			/**
			 * Performs the request and waits for the response.
			 * @throws Exception if an error occurs
			 */
			public void doRequest() throws Exception {
				Console.println("Performing request " + requestURL + " with data: " + submitData);

				HttpURLConnection conn =
					(HttpURLConnection) new URL(requestURL).openConnection();

				try {
					// Enabling output makes HttpURLConnection send a POST rather than a GET.
					conn.setDoOutput(true);
					// Chunk length 0 selects the default chunk size, so the body is streamed
					// without knowing its length in advance.
					conn.setChunkedStreamingMode(0);

					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
					// A null submitData makes write throw, which run() turns into the fail target.
					out.write(submitData);
					out.flush();

					// Only 200 counts as success here; redirects that are not followed and other
					// 2xx codes go to the fail target.
					if (conn.getResponseCode() != 200) {
						invokeTarget(failTarget);
						return;
					}

					// A response without a Content-Type header gives null here and throws, which
					// also ends in the fail target.
					if (conn.getHeaderField("Content-Type").startsWith("application/json")) {
						StringBuffer sbuf = new StringBuffer();
						byte[] buf = new byte[5000];
						InputStream is = conn.getInputStream();
						int rcount = is.read(buf);
						while (rcount != -1) {
							// Each chunk is decoded separately, so a multi-byte UTF-8 character
							// split across two reads may be decoded wrongly.
							sbuf.append(new String(buf, 0, rcount, "UTF-8"));
							rcount = is.read(buf);
						}
						String msg = sbuf.toString();
						Console.println("msg: " + msg);

						JSONObject json = new JSONObject(msg);
						// A JSON "target" field overrides successTarget; with no such field the
						// code falls through to successTarget.
						String target = json.optString("target", null);
						if (target != null) {
							invokeTarget(target);
							return;
						}
					}

					invokeTarget(successTarget);
				} finally {
					// Runs on every path, including the early returns after a target was posted.
					conn.disconnect();
				}
			}

		};

		thr.start();
	}


}
