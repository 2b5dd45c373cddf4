package com.valdeto.messages;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message row, kept as the strings the server sent: the object it carries (a selfie for type
 * 1), its text, who sent it and when. MyDatabase also fills it with an offline selfie.
 */
public class MessageBean {

	private static String TAG = "MessageItem->";

	private String idObject;
	private String categoria;
	private String messaggio;
	private String immagine;
	private String privacy;
	private String idMessaggio;
	private String nomeContatto;
	private String dataInserimento;
	private String idContatto;
	private String idTipoMessaggio;
	private String codeCliente;

	/** The twelfth value is taken as MyDatabase passes it; no caller reads it back. */
	public MessageBean(String idObject, String categoria, String messaggio, String immagine, String privacy,
			String idMessaggio, String nomeContatto, String dataInserimento, String idContatto,
			String idTipoMessaggio, String codeCliente, String weila) {
		this.idObject = idObject;
		this.categoria = categoria;
		this.messaggio = messaggio;
		this.immagine = immagine;
		this.privacy = privacy;
		this.idMessaggio = idMessaggio;
		this.nomeContatto = nomeContatto;
		this.dataInserimento = dataInserimento;
		this.idContatto = idContatto;
		this.idTipoMessaggio = idTipoMessaggio;
		this.codeCliente = codeCliente;
	}

	/**
	 * Parses {"rows":[{"id","cat","msg","img","pri","idm","nam","dat","idc","typ","code"},...]} into
	 * a new list. The first error ends parsing; the rows read before it are kept.
	 */
	public static ArrayList<MessageBean> getMessageItem(String inputString) {
		return getMessageItem(new ArrayList<MessageBean>(), inputString);
	}

	/**
	 * Appends to the caller's list and returns that same list. An error leaves the rows already
	 * added in place.
	 */
	public static ArrayList<MessageBean> getMessageItem(ArrayList<MessageBean> ret, String inputString) {
		try {
			JSONArray rows = new JSONObject(inputString).getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				ret.add(new MessageBean(row.getString("id"), row.getString("cat"), row.getString("msg"),
						row.getString("img"), row.getString("pri"), row.getString("idm"), row.getString("nam"),
						row.getString("dat"), row.getString("idc"), row.getString("typ"), row.getString("code"), ""));
			}
		} catch (JSONException e) {
			Log.d(TAG + "getMessageItem", e.getMessage());
		}
		return ret;
	}

	public String getIdObject() {
		return idObject;
	}

	public String getCategoria() {
		return categoria;
	}

	public String getMessaggio() {
		return messaggio;
	}

	public String getImmagine() {
		return immagine;
	}

	public String getPrivacy() {
		return privacy;
	}

	public String getIdMessaggio() {
		return idMessaggio;
	}

	public String getNomeContatto() {
		return nomeContatto;
	}

	public String getDataInserimento() {
		return dataInserimento;
	}

	public String getIdContatto() {
		return idContatto;
	}

	public String getIdTipoMessaggio() {
		return idTipoMessaggio;
	}

	public String getCodeCliente() {
		return codeCliente;
	}
}
