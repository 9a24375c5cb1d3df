/*
 * Declares only CommonResponse, the nested envelope with an error id and a message. Replies that
 * extend it inherit both fields and their Gson keys.
 */
package pe.zenlelia.geotaxi.taxista.service;

import com.google.gson.annotations.SerializedName;

/**
 * Holder of the reply envelope that every service response extends.
 */
public class BaseService {

	/**
	 * The envelope of every JSON reply. Wire keys: "errorId" and "message" (the stand-in backend
	 * answers with exactly these). An absent errorId reads as 0, which callers take as success.
	 * Two subclasses are inner classes that Gson builds without running a constructor, so nothing
	 * here may rely on field initialisers.
	 */
	public static class CommonResponse {

		@SerializedName("errorId")
		private int errorId;
		@SerializedName("message")
		private String message;

		/**
		 * No-arg constructor, for Gson and for callers that set the fields afterwards.
		 */
		public CommonResponse() {
		}

		/**
		 * Builds an envelope locally with both fields set at once.
		 */
		public CommonResponse(int errorId, String message) {
			this.errorId = errorId;
			this.message = message;
		}

		public int getErrorId() {
			return errorId;
		}
		public void setErrorId(int errorId) {
			this.errorId = errorId;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
	}
}
