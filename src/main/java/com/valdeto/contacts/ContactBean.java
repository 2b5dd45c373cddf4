/*
 * Holds a contact's id, name and image string, and builds lists of them from JSON shaped like
 * {"rows":[{"id","nam","img"},...]}. Both parsers catch every exception and only log it. Rows
 * parsed before an error stay in the list, and later rows are lost.
 */
package com.valdeto.contacts;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBean {

	/**
	 * Used as a log tag prefix, with the method name appended.
	 */
	private static String TAG = "SelfieItem->";

	private String id;
	
	private String nome;
	
	private String immagine;

	public ContactBean(String id, String nome, String img){
		super();
		this.id = id;
		
		this.nome = nome;
		this.immagine = img;
	}
	
	/**
	 * Returns a new list. Null input, malformed JSON or a missing "rows" array give an empty list.
	 */
	public static ArrayList<ContactBean> getContactItem(String inputString) {
		ArrayList<ContactBean> ret = new ArrayList<ContactBean>();;		
		try{
	  		JSONObject jsonRootObject = new JSONObject(inputString);
	  		JSONArray jArrayContacts = jsonRootObject.getJSONArray("rows");
	  		
	  		for(int i=0; i<jArrayContacts.length();i++){
	  			JSONObject json_data = jArrayContacts.getJSONObject(i);
	  			// A row missing "id", "nam" or "img" throws here and stops the loop at that row.
	  			String id 					= json_data.getString("id");
	  			String nome 				= json_data.getString("nam");
	  			String immagine 			= json_data.getString("img");
	  			
	  			ContactBean item = new ContactBean(id, nome, immagine);
				ret.add(item);
	  		}			
	  		
		} catch (JSONException e) {
        	Log.d(TAG + "getContactItem", e.getMessage());
		} catch (Exception e) {
        	Log.d(TAG + "getContactItem", e.getMessage());
		}

		return ret;
	}
	
	/**
	 * Appends to the caller's list and returns that same list, so several responses can build up
	 * one list. A null list is returned as null.
	 */
	public static ArrayList<ContactBean> getContactItem(ArrayList<ContactBean> ret, String inputString) {
		try{
	  		JSONObject jsonRootObject = new JSONObject(inputString);
	  		JSONArray jArrayContacts = jsonRootObject.getJSONArray("rows");
	  		
	  		for(int i=0; i<jArrayContacts.length();i++){
	  			JSONObject json_data = jArrayContacts.getJSONObject(i);
	  			String id 					= json_data.getString("id");
	  			String nome 				= json_data.getString("nam");
	  			String immagine 			= json_data.getString("img");
	  			
	  			ContactBean item = new ContactBean(id, nome, immagine);
				ret.add(item);
	  		}
	  		
		} catch (JSONException e) {
        	Log.d(TAG + "getContactItem", e.getMessage());
		} catch (Exception e) {
        	Log.d(TAG + "getContactItem", e.getMessage());
		}

		return ret;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
	
	public String getImmagine() {
		return immagine;
	}

	public void setImmagine(String img) {
		this.immagine = img;
	}

}
