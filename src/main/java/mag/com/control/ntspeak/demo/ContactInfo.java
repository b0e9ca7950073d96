/*
 * Finds the contact that owns a given phone number and fills the public fields with its name,
 * postal address, note, organization, job title and phone label. lookupContact first resolves the
 * number through the phone-lookup filter URI to get a display name and contact id. Only when a
 * name is found does it run the follow-up queries for postal, note, organization and phone rows,
 * all keyed by that id. Results build up in instance fields and nameLines is appended to rather
 * than reset, so each lookup needs a fresh instance.
 */
package mag.com.control.ntspeak.demo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public class ContactInfo {
public String address;
public String contactId;
public String note;
public String organization;
public String jobTitle;
/**
 * Stays empty unless one of the contact's phone rows, after normalisation, equals the looked-up
 * number.
 */
public String phoneType = "";
/**
 * Starts as one space and gets the name words appended, so a display name "A B" yields " A\nB".
 */
public String nameLines = " ";
public String leadingSpace = " ";
public String trailingSpace = " ";
public String displayName;

/**
 * phone is compared verbatim with normalised numbers near the end, so it only sets phoneType when
 * it is already in that form (digits, commas, plus, leading +7).
 */
public void lookupContact(Context context,String phone) {

      ContentResolver cr = context.getContentResolver();
      Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
              Uri.encode(phone));
      String[] projection = new String[] {
          ContactsContract.PhoneLookup.DISPLAY_NAME,
          ContactsContract.PhoneLookup._ID};
      try {
          Cursor cursor = cr.query(uri, projection, null, null, null);

          if (cursor != null) {
              // If several contacts share the number, the last row's name and id win.
              while (cursor.moveToNext()) {
                  displayName =
                      cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                  contactId =
                     cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
              }
              cursor.close();
          }
      }
      catch (Exception e) {
    	  // Any failure of the first query leaves displayName null, which skips every later query.
    	  displayName=null;
      }

      if (displayName!=null) {
	    // Calling person's name, one word per line
	  	String delims=" ";
	  	// Splitting on a single space yields empty strings for repeated or leading spaces; the
	  	// check below drops them.
	  	String[] words = displayName.split(delims);
	  	for (int i = 0; i < words.length; i++) {
	  		if (!(words[i].equals(""))&&!(words[i].equals(" "))){
	  				// The test is on the index, not on the first kept word: " A B" splits to ["",
	  				// "A", "B"], so "A" is at index 1 and gets a newline before it, giving "
	  				// \nA\nB".
	  				if (i==0) {
	  					nameLines=nameLines+words[i];
	  				} else {
	                    nameLines=nameLines+"\n"+words[i];
	            	}
	          }
	  	} // for
	  	
	  	// Figure out address
      Cursor cursorAdr = cr.query(
    		  StructuredPostal.CONTENT_URI, null,
    		  StructuredPostal.CONTACT_ID +" = ?",
    		  new String[]{contactId}, null);

      // Only the last postal row survives, because address is overwritten on every pass.
      if (cursorAdr.getCount() != 0) {
        // FOUND ONE OR MORE ADDRESSES
        while (cursorAdr.moveToNext()) {
            address =
                cursorAdr.getString(cursorAdr.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
            if (address!=null) {
            	// A multi-line formatted address becomes one line, e.g. "Street 1\nCity" turns
            	// into "Street 1 City".
            	address=address.replaceAll("\n"," ");
            }
        }
      } // FOUND ONE OR MORE ADDRESSES

      cursorAdr.close();
      
      //Get note.......................
      String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
      String[] noteWhereParams = new String[]{contactId,
      		ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
      Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
      // Only the first note row is read; note stays null when the contact has none.
      if (noteCur.moveToFirst()) {
      note = noteCur.getString(noteCur.
      		getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
      }	
      noteCur.close();
      
      //Get organization
      // "selection" or the WHERE clause. 
      String organizationWhere =
      ContactsContract.Data.CONTACT_ID +" = ? AND "+ ContactsContract.Data.MIMETYPE +" = ?";
      // Use the same variable for the selectionArgs. 
      String[] organizationWhereParams = new String[]{contactId, 
      ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

      // Get all organization rows 
      Cursor organizationCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, organizationWhere, organizationWhereParams, null);

      // If at least one result exists retrieve the details 
      if(organizationCursor.moveToFirst()) {
      // Only the first organization row is used; DATA holds the company name and TITLE the job
      // title.
      organization= organizationCursor.getString
      (organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
      jobTitle = organizationCursor.getString
      (organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
      }
      
      organizationCursor.close();
      
      Cursor pCur = cr.query(
              Phone.CONTENT_URI, null,
              Phone.CONTACT_ID +" = ?",
 		     new String[]{contactId}, null);

      // CHECK EACH NUMBER OF PHONES
     while (pCur.moveToNext()) {
    	//PHONE TYPE
        String phoneType2=pCur.getString(pCur.getColumnIndex(Phone.TYPE));
        // A missing type is treated as "2", which the match below labels mobile.
        if (phoneType2==null) {
        	phoneType2="2";
        }
    	String phoneVal =
    	            pCur.getString(pCur.getColumnIndex(Phone.DATA)); 
    	// keep only digits, commas and plus signs
        phoneVal=phoneVal.replaceAll("[^0-9,+]", "");
    	// leading 8 becomes +7
    	phoneVal=phoneVal.replaceAll("^8", "+7");
    	// Needs exact equality with the phone argument; if several rows match, the last one sets
    	// the label.
    	if (phoneVal.contentEquals(phone)) {
    		// MATCH
    		 this.phoneType=phoneType2;
    		 if (phoneType2.equals("1")) {
    	    		 this.phoneType="home";
    	     } else
    		 if (phoneType2.equals("2")) {
    	    	 	this.phoneType="mobile";
    	     } else  {
 	        			// Any type code other than "1" or "2" is labelled work.
 	        			this.phoneType="work";
    		 }
    	} //MATCH
      } // CHECK EACH NUMBER OF PHONES
     pCur.close();
	} // IF CONTACT FOUND
  }
} // CLASS END
