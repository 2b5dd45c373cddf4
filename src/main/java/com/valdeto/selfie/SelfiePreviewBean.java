package com.valdeto.selfie;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one selfie for the viewer: owner name, weila count and the session user's weila.
 */
public class SelfiePreviewBean {

	private String id;
	private String name;
	private String count;
	private String weila;
	private String privacy;

	private SelfiePreviewBean(String id, String name, String count, String weila, String privacy) {
		this.id = id;
		this.name = name;
		this.count = count;
		this.weila = weila;
		this.privacy = privacy;
	}

	/** Reads {"id","nam","count","wei","pri",...}, the reply of sSelf.php op=get. */
	public static SelfiePreviewBean getSelfieItem(String inputString) throws JSONException {
		JSONObject json = new JSONObject(inputString);
		return new SelfiePreviewBean(json.getString("id"), json.getString("nam"), json.getString("count"),
				json.getString("wei"), json.getString("pri"));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCount() {
		return count;
	}

	public String getWeila() {
		return weila;
	}

	public void setWeila(String weila) {
		this.weila = weila;
	}

	public String getPrivacy() {
		return privacy;
	}
}
