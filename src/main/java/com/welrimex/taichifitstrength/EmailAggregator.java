/*
 * Asks the user once for an email address, validates it and posts it to a remote contact service
 * on a background thread, then stores a preference flag on success so later calls to show() finish
 * at once. show() builds the prompt; a valid address starts SendEmailTask behind a modal progress
 * dialog, and an invalid one opens a retry dialog that calls show() again. The task's Boolean
 * result goes to onSuccess or onError, which dismiss the progress dialog on the UI thread. Every
 * path that ends the flow calls onFinish, whose body is empty in this class. Dialogs use
 * MainActivity.CurrentInstance, while mContext only supplies string resources.
 */
package com.welrimex.taichifitstrength;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class EmailAggregator {

    Context mContext;
    /**
     * Holds the progress dialog while a send is running; it is dismissed and set back to null when
     * the task reports back.
     */
    ProgressDialog mProgressDialog;
    public EmailAggregator(Context context){
        mContext = context;
        mProgressDialog = null;
    }
    public void show(){
        // The preference file name and key must match the ones onSuccess writes, or the prompt
        // would appear again after a successful send.
        SharedPreferences prefs = MainActivity.CurrentInstance.getSharedPreferences("prefName", Context.MODE_PRIVATE);
        Boolean done_email_question = prefs.getBoolean("done_email_question", false);
        if(done_email_question==true){
            onFinish();
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.CurrentInstance);

        alert.setTitle("");
        alert.setMessage("Please confirm your email:");

        final EditText input = new EditText(MainActivity.CurrentInstance);
        alert.setView(input);

        alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String email = input.getText().toString();
                // Patterns.EMAIL_ADDRESS must match the whole text, so an address with extra
                // surrounding text such as a trailing space is rejected and leads to the retry
                // dialog.
                if(!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    // Dismissing any earlier dialog before replacing the reference keeps an older
                    // spinner from being left on screen with nothing to close it.
                    if(mProgressDialog!=null)
                        mProgressDialog.dismiss();
                    // The last two arguments make the dialog indeterminate and not cancelable, so
                    // the user cannot close it while the request is still running.
                    mProgressDialog = ProgressDialog.show(MainActivity.CurrentInstance, "", "Please Wait", true, false);
                    new SendEmailTask().execute(email);
                }
                else{
                    showWrongEmailMessage();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onFinish();
            }
        });
        // Dismissing with back or an outside tap skips both buttons, so onFinish is also called
        // here to end the flow.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onFinish();
            }
        });

        alert.show();
        // Focuses the text field so the user can start typing without tapping it first.
        input.requestFocus();
    }

    void showWrongEmailMessage(){
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.CurrentInstance);

        alert.setTitle("");
        alert.setMessage("Wrong E-Mail address provided, please try again.");

        alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                show();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onFinish();
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onFinish();
            }
        });

        alert.show();
    }

    void onError(){
        // runOnUiThread runs the block at once when already on the UI thread, as it is when called
        // from onPostExecute, and posts it otherwise.
        MainActivity.CurrentInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mProgressDialog!=null)
                    mProgressDialog.dismiss();

                mProgressDialog = null;

                Toast.makeText(MainActivity.CurrentInstance, "An error ocurred while sending the E-Mail address.", Toast.LENGTH_LONG).show();

                onFinish();
            }
        });
    }

    void onSuccess(){
        MainActivity.CurrentInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mProgressDialog!=null)
                    mProgressDialog.dismiss();

                mProgressDialog = null;

                SharedPreferences prefs = MainActivity.CurrentInstance.getSharedPreferences("prefName", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("done_email_question", true);
                // commit writes synchronously, so the flag is stored before onFinish runs.
                e.commit();

                Toast.makeText(MainActivity.CurrentInstance, "Your E-Mail was successfully registered. Thank you!", Toast.LENGTH_LONG).show();

                onFinish();
            }
        });
    }

    void onFinish(){}

    class SendEmailTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Returns the first non-loopback IPv4 address in the order the interfaces and their
         * addresses are listed, or an empty string if there is none or the lookup throws.
         */
        protected String getIPAddress() {
            try {
                List<NetworkInterface> interfaces = Collections.list(
                        NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            if (addr instanceof Inet4Address) {
                                String ip = addr.getHostAddress();
                                return ip.toUpperCase();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            } // exceptions are ignored
            return "";
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String email = strings[0];
            Boolean isSuccess = true;
            HttpsURLConnection http = null;
            try{
                // Builds an XML contact record from the address, two string resources and the
                // device IP, plus a numeric field fixed at 0.
                String postData =
                        "<contact><Group_Tag name=\"Contact Information\"><field name=\"E-Mail\">" + email +  "</field></Group_Tag>" +
                                "<Group_Tag name=\"Order Information\">"+
                                "<field name=\"Last Item Code\">" + mContext.getString(R.string.ontraport_last_item_code)+ "</field>" +
                                "<field name=\"IP Address\">" + getIPAddress() + "</field>" +
                                "<field name=\"Last Item Description\">" + mContext.getString(R.string.ontraport_product_id) + "</field>" +
                                "</Group_Tag>"+
                                "<Group_Tag name=\"Product Category\"><field name=\"App\" type=\"numeric\">0</field></Group_Tag>" +
                        "</contact>";

                // The whole XML document is URL-encoded because it is sent as the value of the
                // form field data.
                String data = URLEncoder.encode(postData, "UTF-8");
                // The app id and key come from string resources and are placed in the form body.
                final String query = "appid=" + mContext.getString(R.string.ontraport_app_id) + "&key=" + mContext.getString(R.string.ontraport_app_key) + "&return_id=1&reqType=add&data="+data;

                URL url = new URL("https://api.moon-ray.com/cdata.php");
                http = (HttpsURLConnection) url.openConnection();
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                http.setRequestProperty("Content-Length", Integer.toString(query.length()));
                http.setRequestMethod("POST");

                OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream());
                out.write(query);
                out.flush();
                out.close();

                java.io.InputStream in = http.getInputStream();
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader bis = new BufferedReader(isr);
                StringBuilder buf = new StringBuilder();
                String ln;
                // readLine drops line breaks, so the response is joined into one string before the
                // status tag is searched.
                while( (ln = bis.readLine())!=null)
                    buf.append(ln);

                String result = buf.toString();
                // Lowercasing with a fixed English locale lets a reply such as
                // <Status>Success</Status> match the lowercase tag on a device with any default
                // locale.
                result = result.toLowerCase(Locale.ENGLISH);
                if(result.indexOf("<status>success</status>") < 0){
                    isSuccess = false;
                }

            }
            catch(Exception ex){
                ex.printStackTrace();
                isSuccess = false;
            }
            finally{
                // Disconnecting in finally releases the connection on success and on error alike.
                if(http!=null)
                    http.disconnect();
            }

            return isSuccess;
        }
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // onPostExecute runs on the UI thread, so the result handlers can show dialogs and
            // toasts.
            if(isSuccess)
                onSuccess();
            else
                onError();
        }
    }
}
