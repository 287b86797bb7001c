/*
 * Cordova plugin that turns three JavaScript actions into Android intents handled by other apps:
 * an SMS compose screen, an email compose screen, and the contacts insert-or-edit screen prefilled
 * from a JSON object. execute reads the positional arguments, starts the activity and returns true
 * without calling the callback, so JavaScript gets no result back; any other action returns false.
 */
package com.dornezo.common.plugin;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dornezo.common.util.YCPubUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 发短信、发邮件、添加联系人cordova插件
 */
public class SystemServicePlugin extends CordovaPlugin {

	/**
	 * args.getJSONArray(0) and args.getJSONObject(0) throw JSONException when the first argument
	 * is missing or of the wrong type, and that exception leaves execute.
	 */
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
		if("sendMessage".equals(action)) {
			sendMessage(args.getJSONArray(0), args.optString(1));
			return true;
		} else if("sendMail".equals(action)) {
			sendMail(args.getJSONArray(0), args.optJSONObject(1));
			return true;
		} else if("addContact".equals(action)) {
			addContact(args.getJSONObject(0));
			return true;
		}
		return false;
	}
	
	/**
	 * 发短信
	 * @param tos 接收人电话号码
	 * @param body  短信内容
	 */
	private void sendMessage(JSONArray tos, String body) {
		// Recipients are joined with ';' and the trailing separator is cut off, e.g. ["123","456"]
		// builds "123;456;" and then smsto:123;456. For an empty array, Math.max keeps the
		// substring end at 0, giving smsto: with no number.
		String tempTo = new String();
		for(int i = 0; i < tos.length(); i++) {
			tempTo = tempTo + tos.optString(i) + ";";
		}
		Uri smsToUri = Uri.parse("smsto:"+tempTo.substring(0, Math.max(0, tempTo.length()-1)));
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		// The prefilled text is attached only when body is non-empty.
		if(!YCPubUtils.isEmpty(body)) {
			intent.putExtra("sms_body", body);
		}
		cordova.getActivity().startActivity(intent);
	}

	/**
	 * 发邮件
	 * @param tos  接收人邮箱
	 * @param values 邮箱主题、内容
	 */
	private void sendMail(JSONArray tos, JSONObject values) {
		String[] mailstos = new String[tos.length()];
		for(int i = 0; i < tos.length(); i++) {
			mailstos[i] = tos.optString(i);
		}
		// Exactly one address uses ACTION_SENDTO with a mailto: URI. Zero or several addresses use
		// ACTION_SEND, with the list in EXTRA_EMAIL and a text/plain type.
		Intent intent;
		//单个邮件
		if(mailstos.length == 1) {
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:" + mailstos[0]));
		} else {
			//多个邮件或者打开邮箱列表
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, mailstos);
			intent.setType("text/plain");
			Intent.createChooser(intent, "Choose Email Client");
		}
		// Subject and body come from the optional second argument's "subject" and "message" keys,
		// and each is added only when non-empty.
		if(!YCPubUtils.isEmpty(values)) {
			String subject = values.optString("subject");
			if(!YCPubUtils.isEmpty(subject)) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			String body = values.optString("message");
			if(!YCPubUtils.isEmpty(body)) {
				intent.putExtra(Intent.EXTRA_TEXT, body);
			}
		}
        cordova.getActivity().startActivity(intent);
	}
	
	private void addContact(JSONObject values) {
		// Each setType call replaces the previous type, so only RawContacts.CONTENT_ITEM_TYPE is
		// left on the intent.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType("vnd.android.cursor.item/person");
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
		
		// optString yields an empty string when "name" is absent.
		intent.putExtra(ContactsContract.Intents.Insert.NAME, values.optString("name"));
		
		// 最多添加三个电话号码
		JSONArray tels = values.optJSONArray("tels");
		if (tels == null) {
			tels = new JSONArray();
		}
		// The index picks the primary, secondary or tertiary phone extras, and from the fourth
		// entry on the labelled break leaves the loop. For example, four tels fill PHONE,
		// SECONDARY_PHONE and TERTIARY_PHONE, and the fourth entry is dropped.
		telLoop:
		for(int i = 0; i < tels.length(); i++) {
			String extraPhone = "";
			String extraType = "";
			switch(i) {
				case 0: 
					extraPhone = ContactsContract.Intents.Insert.PHONE;
					extraType = ContactsContract.Intents.Insert.PHONE_TYPE;
					break;
				case 1: 
					extraPhone = ContactsContract.Intents.Insert.SECONDARY_PHONE;
					extraType = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
					break;
				case 2: 
					extraPhone = ContactsContract.Intents.Insert.TERTIARY_PHONE;
					extraType = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
					break;
				default : break telLoop;
			}
			
			// Each entry is an object with "tel" and "type"; home, mobile and work map to the
			// matching Phone constant, and any other or missing type maps to TYPE_OTHER.
			JSONObject tel = tels.optJSONObject(i);
			intent.putExtra(extraPhone, tel.optString("tel"));  
	        String type = tel.optString("type");
	        if("home".equals(type)) {
	        	intent.putExtra(extraType, Phone.TYPE_HOME);  
	        } else if("mobile".equals(type)) {
	        	intent.putExtra(extraType, Phone.TYPE_MOBILE);
	        } else if("work".equals(type)) {
	        	intent.putExtra(extraType, Phone.TYPE_WORK);
	        } else {
	        	intent.putExtra(extraType, Phone.TYPE_OTHER);
	        }
		}
		
		// 最多添加三个邮箱
		JSONArray emails = values.optJSONArray("emails");
		if (emails == null) {
			emails = new JSONArray();
		}
		// Same three-slot scheme as the phones, reading "mail" and "type" and mapping the type to
		// Email constants.
		emailLoop:
		for(int i = 0; i < emails.length(); i++) {
			String extraEmail = "";
			String extraType = "";
			switch(i) {
				case 0: 
					extraEmail = ContactsContract.Intents.Insert.EMAIL;
					extraType = ContactsContract.Intents.Insert.EMAIL_TYPE;
					break;
				case 1: 
					extraEmail = ContactsContract.Intents.Insert.SECONDARY_EMAIL;
					extraType = ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE;
					break;
				case 2: 
					extraEmail = ContactsContract.Intents.Insert.TERTIARY_EMAIL;
					extraType = ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE;
					break;
				default : break emailLoop;
			}
			
			JSONObject email = emails.optJSONObject(i);
			intent.putExtra(extraEmail, email.optString("mail"));  
	        String type = email.optString("type");
	        if("home".equals(type)) {
	        	intent.putExtra(extraType, Email.TYPE_HOME);  
	        } else if("mobile".equals(type)) {
	        	intent.putExtra(extraType, Email.TYPE_MOBILE);
	        } else if("work".equals(type)) {
	        	intent.putExtra(extraType, Email.TYPE_WORK);
	        } else {
	        	intent.putExtra(extraType, Email.TYPE_OTHER);
	        }
		}
        
        // Company, note and job title are optional, and each is set only when non-empty.
        String company = values.optString("company");
        if(!YCPubUtils.isEmpty(company)) {
	        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);  
        }
        
        String note = values.optString("note");
        if(!YCPubUtils.isEmpty(note)) {
	        intent.putExtra(ContactsContract.Intents.Insert.NOTES, note);  
        }
        
        String title = values.optString("title");
        if(!YCPubUtils.isEmpty(title)) {
	        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
        }
        
        cordova.getActivity().startActivity(intent);
	}
}
