/*
 * Tracks a web-service login session: the time of the last authentication plus a timeout in
 * milliseconds give the moment the session expires, and the query methods compare that moment with
 * the current clock. Credentials are kept alongside, so the whole session (date, timeout, user and
 * password) can travel in an Android Parcel. updateWebServiceSession starts or refreshes the
 * window, and disableWebServiceSession clears it. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.util.Date;

public class WebServiceSession implements Parcelable
{
   /**
    * Rebuilds sessions through the Parcel constructor, so it relies on the write order used in
    * writeToParcel.
    */
   public static final Parcelable.Creator<WebServiceSession> CREATOR       = new Parcelable.Creator<WebServiceSession>() {
      
      @Override
      public WebServiceSession createFromParcel(Parcel source)
      {
         return new WebServiceSession(source);
      }
      
      @Override
      public WebServiceSession[] newArray(int size)
      {
         return new WebServiceSession[size];
      }
   };
   
   /**
    * Null means no session is running; the expiry queries then report the session as invalid, with
    * no timeout date and zero remaining time.
    */
   private Date              lastAuthenticationDate;
   /**
    * Treated as milliseconds, since it is added straight onto Date.getTime(); zero makes
    * isWebServiceSessionEnabled return false.
    */
   private int               sessionTimeout;
   private String            user;
   private String            password;
   
   // ===========================================================
   // Constructor
   // ===========================================================
   
   public WebServiceSession()
   {
      // Starts with no authentication date and the timeout from the app resources, so
      // AppContext.mResources has to be set before this runs.
      this(null, AppContext.mResources.getInteger(R.integer.pref_default_session_timeout));
   }
   
   public WebServiceSession(Date lastAuthentificationDate)
   {
      this(lastAuthentificationDate, AppContext.mResources.getInteger(R.integer.pref_default_session_timeout));
   }

   public WebServiceSession(Date lastAuthentificationDate, int sessionTimeout)
   {
      super();
      this.lastAuthenticationDate = lastAuthentificationDate;
      this.sessionTimeout = sessionTimeout;
   }

   public WebServiceSession(Parcel source)
   {
      // Reads in the same order that writeToParcel writes: date, timeout, user, password.
      long lastAuthenticationDateTime = source.readLong();
      
      // we need to check if the lastAuthentification Date available
      if (lastAuthenticationDateTime > 0)
      {
         // Any value of zero or below, including the -1 written for a null date, leaves the date
         // null.
         this.lastAuthenticationDate = new Date(lastAuthenticationDateTime);
      }
      
      this.sessionTimeout = source.readInt();
      this.user = source.readString();
      this.password = source.readString();
   }

   // ===========================================================
   // Configuration
   // ===========================================================

   public void disableWebServiceSession()
   {
      this.lastAuthenticationDate = null;
   }

   public void updateWebServiceSession()
   {
      this.lastAuthenticationDate = new Date();
   }

   public boolean isWebServiceSessionEnabled()
   {
      // Only a timeout of exactly zero counts as disabled; a negative value still reports enabled.
      return this.sessionTimeout != 0;
   }

   public boolean isSessionStillValid()
   {
      Date timeOut = getSessionTimeOutDate();

      if (timeOut != null)
      {
         Date now = new Date();
         // Strictly before, so at the exact expiry millisecond the session already counts as
         // invalid.
         return now.before(timeOut);
      }

      return false;
   }

   public Date getSessionTimeOutDate()
   {
      if (this.lastAuthenticationDate != null)
      {
         // Example: authenticated at 1,000,000 ms with a 300,000 ms timeout gives an expiry of
         // 1,300,000 ms.
         return new Date(this.lastAuthenticationDate.getTime() + this.sessionTimeout);
      }

      return null;
   }

   public long getMillisSessionIsStillValid()
   {
      Date timeOut = getSessionTimeOutDate();

      if ((this.lastAuthenticationDate != null) && (timeOut != null))
      {
         Date now = new Date();
         // Example: an expiry at 1,300,000 with now at 1,250,000 leaves 50,000 ms; once now
         // reaches the expiry, the difference is zero or negative and 0 is returned instead.
         long sessionStillValid = timeOut.getTime() - now.getTime();

         if (sessionStillValid > 0)
         {
            return sessionStillValid;
         }
      }

      return 0;
   }

   public Date getLastAuthentificationDate()
   {
      return this.lastAuthenticationDate;
   }

   public void setLastAuthentificationDate(Date lastAuthenticationDate)
   {
      this.lastAuthenticationDate = lastAuthenticationDate;
   }

   public int getSessionTimeout()
   {
      return this.sessionTimeout;
   }

   public void setSessionTimeout(int sessionTimeout)
   {
      this.sessionTimeout = sessionTimeout;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      if (this.lastAuthenticationDate != null)
      {
         dest.writeLong(this.lastAuthenticationDate.getTime());
      }
      else
      {
         // -1 marks a missing authentication date
         dest.writeLong(-1);
      }
      
      // Written after the date long and before user and password, matching the Parcel constructor.
      dest.writeInt(this.sessionTimeout);
      dest.writeString(this.user);
      dest.writeString(this.password);
   }

   public String getUser()
   {
      return this.user;
   }

   public void setUser(String pAuthUser)
   {
      this.user = pAuthUser;
   }

   public String getPassword()
   {
      return this.password;
   }

   public void setPassword(String pAuthPass)
   {
      this.password = pAuthPass;
   }
}
