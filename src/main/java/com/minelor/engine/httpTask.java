package com.minelor.engine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes a URL once off the UI thread and reports through GameActivity status fields: 2 once
 * opened, 3 for HTTP 200, 4 on I/O failure, otherwise the raw HTTP code. Call setUrl before
 * execute.
 */
class httpTask extends AsyncTask<Void, Void, Integer> {
   private String murl;
   private String mflag;
   HttpURLConnection mcon = null;

   public void setUrl(String url, String flag) {
      this.murl = url;
      this.mflag = flag;
   }

   private void setHttpStatus(int status) {
      // Any flag other than "Google" or "GateWay" discards the status.
      if (mflag.equals("Google")) {
         GameActivity.googleStatus = status;
      } else if (mflag.equals("GateWay")) {
         GameActivity.gatewayStatus = status;
      }

   }

   private void testHttpUrl() {
      try {
         URL url = new URL(this.murl);
         this.mcon = (HttpURLConnection) url.openConnection();     //打开链接
         this.setHttpStatus(2);

         this.mcon.setConnectTimeout(5000);  //设置链接属性
         // getResponseCode sends the request; only the connect step is limited to 5000 ms.
         if(this.mcon.getResponseCode() == 200) {
            this.setHttpStatus(3);
         } else {
            this.setHttpStatus(this.mcon.getResponseCode());  //httpstatus
         }

      } catch (IOException e) {
         this.setHttpStatus(4);
         e.printStackTrace();
      } finally {
         Log.d("testHttpUrl", "mcon is " + (this.mcon == null ? "null" : "not null"));
         if (this.mcon != null) {
            try {
               this.mcon.getInputStream().close();
            } catch (IOException e) {
               e.printStackTrace();
            }
            this.mcon.disconnect();
         }
      }
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
   }

   @Override
   protected Integer doInBackground(Void... unused) {
      testHttpUrl();
      return null;
   }

   @Override
   protected void onPostExecute(Integer integer) {
      super.onPostExecute(integer);
   }
}
