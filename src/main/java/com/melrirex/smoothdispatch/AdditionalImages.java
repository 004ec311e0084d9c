/*
 * Screen where a broker or driver photographs an extra document for an existing order and uploads
 * it. onCreate reads the company, role and ids from a pipe-separated config file, and the radio
 * buttons choose an image type. onClickBtn checks the order fields, asks the company web server to
 * confirm the order, then starts the camera with a target file whose name carries the order and
 * sender data. onActivityResult re-encodes the photo into a temp file and hands a stream of it,
 * through the shared fileInputStream field, to an AsyncTask that uploads it by FTP and then ends
 * the process.
 */
package com.melrirex.smoothdispatch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.Util;

public class AdditionalImages extends AppCompatActivity {
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult to
	 * recognise the camera's reply.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1034;
	/**
	 * Set in onClickBtn before the camera starts. onActivityResult reads it back to find the
	 * photo, and it becomes the remote file name.
	 */
	public String photoFileName;
	private static final int TAKE_PHOTO_CODE = 1;
	/**
	 * Exactly one of BrokerId and DriverId is filled by onCreate, depending on the role in the
	 * config; onClickBtn uses whichever is non-empty to choose the broker or driver path.
	 */
	String BrokerId = "";
	String OrderNumber = "";
	String Company = "";
	String DriverId = "";
	/**
	 * Shared between Send_Now, which sets it, and the background Sending method, which uploads
	 * from it and closes it.
	 */
	FileInputStream fileInputStream = null;
	String Email = "";
	/**
	 * Stays null until a radio button is checked; onClickBtn then fails on trim() and shows the
	 * generic failure toast.
	 */
	String ImageType;
	String PhoneNumber;
	String TruckId = "0";
	/**
	 * Shown in onActivityResult. It is dismissed on every failure path, but not after a successful
	 * upload, because the process exits.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * The empty body makes the back key do nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additionalimages);


		String Config = "";
		// Permits network calls on the main thread, which the synchronous order lookup in
		// onClickBtn relies on.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		PhoneNumber = tMgr.getLine1Number();
		if (PhoneNumber == null)
			PhoneNumber = "";
		// Strips dashes and parentheses so the number can be embedded in the upload file name; a
		// null line number becomes an empty string first.
		PhoneNumber = PhoneNumber.replace("-", "").replace("(","").replace(")","");

		StringBuilder stringBuilder = null;
		InputStream inputStream = null;
		try {
			// The lines of the file are joined without separators, so the whole config must be one
			// pipe-separated record.
			inputStream = openFileInput("config.txt");
			if ( inputStream != null )
			{
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				stringBuilder = new StringBuilder();
				String receiveString = "";
				while ( (receiveString = bufferedReader.readLine()) != null )
				{
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				Config = stringBuilder.toString();
			}
		} catch (IOException e) {
		}

		// Expects at least company|role, plus two skipped fields, a broker id and an email for
		// "broker", or a driver id and a truck id for "driver". A shorter record makes nextToken
		// throw NoSuchElementException, which the IOException catch above does not handle.
		if (!Config.trim().equalsIgnoreCase("")) {
			StringTokenizer tokens = new StringTokenizer(Config, "|");
			Company = tokens.nextToken();
			String DriverType = tokens.nextToken();

			if (DriverType.equalsIgnoreCase("broker")) {
				tokens.nextToken();
				tokens.nextToken();
				BrokerId = tokens.nextToken();
				BrokerId = BrokerId.trim();
				Email = tokens.nextToken();
			}

			// A role other than broker or driver leaves both ids empty, so onClickBtn does nothing
			// but the network check.
			if (DriverType.equalsIgnoreCase("driver")) {
				DriverId = tokens.nextToken();
				DriverId = DriverId.trim();
				TruckId = tokens.nextToken();
			}
		}

		final EditText et = (EditText)findViewById(R.id.Tonnage);
		// The watcher's own count field counts keystrokes since the last '.' and is separate from
		// the shadowing count parameter of onTextChanged.
		et.addTextChangedListener(new TextWatcher() { int count = 0;
			@Override public void onTextChanged(CharSequence s, int start,int before, int count) {


			}

			@Override public void beforeTextChanged(CharSequence s, int start,
													int count, int after) {

			}

			@Override public void afterTextChanged(Editable s) {
				if (s.length() > 0){
					String str = et.getText().toString();
					double tonnage = 0;
					try {
						tonnage = Double.parseDouble(str);
					} catch (NumberFormatException e) {
					}
					// Values over 30 only raise a toast; the text is kept. Unparseable text counts
					// as 0.
					if (tonnage > 30){
						runtoast("Tonnage must be below 30");
					}
					// Reinstalled on every change, replacing the previous listener. A delete key
					// lowers count and lifts the length cap back to 100 characters.
					et.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_DEL) {
								count--;
								InputFilter[] FilterArray = new InputFilter[1];
								FilterArray[0] = new InputFilter.LengthFilter(100);
								et.setFilters(FilterArray);
							}
							return false;
						}
					});

					// Length cap trace, e.g. typing 1.55: "1" sets count to 1, "1." resets it to 0
					// and then to 1, "1.5" sets it to 2, and "1.55" finds count == 2, caps the
					// length at 4 and sets count to 3. This allows two decimals. Without a point,
					// the third character, as in "123", also triggers the cap.
					if (str.charAt(s.length()-1) == '.') {
						count = 0;
					}
					if (count >= 0) {
						if (count == 2) {
							InputFilter[] FilterArray = new InputFilter[1];
							FilterArray[0] = new InputFilter.LengthFilter(s.length());
							et.setFilters(FilterArray);
						}
						count++;
					}
				}
			}
		});


	}
	
	public void runtoast(String annoncement)
	{
		Toast.makeText(this, annoncement, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuforoptions, menu);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retval = false;

		switch(item.getItemId()) {
			// Ends the whole process at once instead of only finishing this activity.
			case R.id.exit:
				System.exit(0);
				retval = true;
				break;
			default:
				retval = super.onOptionsItemSelected(item);
				break;
		}
		return retval;
	}

	/**
	 * Bound from the layout's radio buttons. The selected type code becomes the last field of the
	 * upload file name, and only the PODD type shows the tonnage and ticket inputs.
	 */
	public void onRadioButtonClicked(View view) {

		boolean checked = ((RadioButton) view).isChecked();

		switch(view.getId()) {
			case R.id.misc:
				if (checked) {
					TextView mtxtTonnage = (TextView) findViewById(R.id.txtTonnage);
					TextView mtxtTicket = (TextView) findViewById(R.id.txtTicket);
					EditText mTonnage = (EditText) findViewById(R.id.Tonnage);
					EditText mTicket = (EditText) findViewById(R.id.Ticket);

					mtxtTonnage.setVisibility(View.GONE);
					mtxtTicket.setVisibility(View.GONE);
					mTonnage.setVisibility(View.GONE);
					mTicket.setVisibility(View.GONE);
					ImageType = "MISC";
					}
				break;
			case R.id.div:
				if (checked){
					TextView mtxtTonnage = (TextView) findViewById(R.id.txtTonnage);
					TextView mtxtTicket = (TextView) findViewById(R.id.txtTicket);
					EditText mTonnage = (EditText) findViewById(R.id.Tonnage);
					EditText mTicket = (EditText) findViewById(R.id.Ticket);

					mtxtTonnage.setVisibility(View.GONE);
					mtxtTicket.setVisibility(View.GONE);
					mTonnage.setVisibility(View.GONE);
					mTicket.setVisibility(View.GONE);
					ImageType = "DIV";
				}
				break;

			case R.id.det:
				if (checked) {
					TextView mtxtTonnage = (TextView) findViewById(R.id.txtTonnage);
					TextView mtxtTicket = (TextView) findViewById(R.id.txtTicket);
					EditText mTonnage = (EditText) findViewById(R.id.Tonnage);
					EditText mTicket = (EditText) findViewById(R.id.Ticket);

					mtxtTonnage.setVisibility(View.GONE);
					mtxtTicket.setVisibility(View.GONE);
					mTonnage.setVisibility(View.GONE);
					mTicket.setVisibility(View.GONE);
					ImageType = "DET";
				}
					break;

			case R.id.pod:
				if (checked) {
					TextView mtxtTonnage = (TextView) findViewById(R.id.txtTonnage);
					TextView mtxtTicket = (TextView) findViewById(R.id.txtTicket);
					EditText mTonnage = (EditText) findViewById(R.id.Tonnage);
					EditText mTicket = (EditText) findViewById(R.id.Ticket);

					mtxtTonnage.setVisibility(View.VISIBLE);
					mtxtTicket.setVisibility(View.VISIBLE);
					mTonnage.setVisibility(View.VISIBLE);
					mTicket.setVisibility(View.VISIBLE);
					ImageType = "PODD";
				}
					break;

		}
	}
	/**
	 * True if any network of type WIFI or MOBILE reports connected. Other network types are
	 * ignored.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Any exception, such as a non-numeric order field or a missing image type, falls through to
	 * the final catch and shows the generic failure toast.
	 */
	public void onClickBtn(View v){
		try{
			if (haveNetworkConnection()) {
				TextView mtextView1 =  (TextView) findViewById(R.id.textView1); // identify the textView elements
				RadioButton mmisc =  (RadioButton) findViewById(R.id.misc);
				RadioButton mdiv =  (RadioButton) findViewById(R.id.div);
				RadioButton mdet =  (RadioButton) findViewById(R.id.det);
				RadioButton mpod =  (RadioButton) findViewById(R.id.pod);
				TextView mtextView2 =  (TextView) findViewById(R.id.textView2); // identify the textView elements
				EditText mOrder1 =  (EditText) findViewById(R.id.Order1);
				EditText	mOrder2 =  (EditText) findViewById(R.id.Order2);
				TextView mtextView3 =  (TextView) findViewById(R.id.textView3); // identify the textView elements
				Button mbutton =  (Button) findViewById(R.id.button);
				TextView mtxtTonnage = (TextView) findViewById(R.id.txtTonnage);
				TextView mtxtTicket = (TextView) findViewById(R.id.txtTicket);
				EditText mTonnage = (EditText) findViewById(R.id.Tonnage);
				EditText mTicket = (EditText) findViewById(R.id.Ticket);

				if (!BrokerId.equalsIgnoreCase("")) {
					boolean isReadyToSend = true;

					// Both order fields must parse to a non-zero integer and match as text, a
					// double-entry check before the server is asked.
					if (Integer.parseInt(mOrder1.getText().toString()) == 0)
						isReadyToSend = false;

					if (Integer.parseInt(mOrder2.getText().toString()) == 0)
						isReadyToSend = false;

					if (!mOrder1.getText().toString().equalsIgnoreCase(mOrder2.getText().toString()))
						isReadyToSend = false;

					if (ImageType.trim().equalsIgnoreCase(""))
						isReadyToSend = false;

					// The broker id must also parse as a non-zero integer; otherwise the outer
					// catch shows the failure toast.
					if (Integer.parseInt(BrokerId) == 0)
						isReadyToSend = false;

					if (BrokerId.trim().equalsIgnoreCase(""))
						isReadyToSend = false;

					if (isReadyToSend == true){

						// Runs on the main thread. An empty reply, whether from a refusal or a
						// network failure, counts as not confirmed.
						String Order = GetBrokerOrder(BrokerId, mOrder1.getText().toString());

						if (!Order.trim().equalsIgnoreCase("")) {

							// Hides the whole form so it cannot be submitted again while the
							// camera and the upload run.
							mtxtTonnage.setVisibility(View.GONE);
							mtxtTicket.setVisibility(View.GONE);
							mTonnage.setVisibility(View.GONE);
							mTicket.setVisibility(View.GONE);
							mtextView1.setVisibility(View.GONE); // set the textView visibility to GONE
							mmisc.setVisibility(View.GONE);
							mdiv.setVisibility(View.GONE);
							mpod.setVisibility(View.GONE);
							mdet.setVisibility(View.GONE);
							mtextView2.setVisibility(View.GONE); // set the textView visibility to GONE
							mOrder1.setVisibility(View.GONE);
							mOrder2.setVisibility(View.GONE);
							mtextView3.setVisibility(View.GONE); // set the textView visibility to GONE
							mbutton.setVisibility(View.GONE);


							if (!BrokerId.trim().equalsIgnoreCase("")) {
								// The file name carries the upload metadata. Brokers get a fixed
								// truck field of 0, their email, and a trailing underscore before
								// .jpg.
								photoFileName = mOrder1.getText().toString() + "_" + mTonnage.getText().toString() + "_" + mTicket.getText().toString() + "_Broker_" + BrokerId + "_" + "0" + "_" + PhoneNumber + "_" + Email + "_" + ImageType + "_" + ".jpg";
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										getPhotoFileUri(photoFileName));
								// If no camera app can handle the intent, nothing starts and the
								// form stays hidden.
								if (intent.resolveActivity(getPackageManager()) != null) {
									startActivityForResult(intent,
											CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
								}
							}
						}else{
							Toast.makeText(this, "Order does not match with this broker or order is not completed.", Toast.LENGTH_LONG).show();
						}

					}else{
						Toast.makeText(this, "Upload unsuccessful, please check your data and try again.", Toast.LENGTH_LONG).show();
					}

				}

				// Same checks as the broker path, minus the numeric id test.
				if (!DriverId.equalsIgnoreCase("")) {
					boolean isReadyToSend = true;

					if (Integer.parseInt(mOrder1.getText().toString()) == 0)
						isReadyToSend = false;

					if (Integer.parseInt(mOrder2.getText().toString()) == 0)
						isReadyToSend = false;

					if (!mOrder1.getText().toString().equalsIgnoreCase(mOrder2.getText().toString()))
						isReadyToSend = false;

					if (ImageType.trim().equalsIgnoreCase(""))
						isReadyToSend = false;

					if (DriverId.trim().equalsIgnoreCase(""))
						isReadyToSend = false;

					if (isReadyToSend == true){

						String Order = GetDriverOrder(DriverId, mOrder1.getText().toString());

						if (!Order.trim().equalsIgnoreCase("")) {

							mtxtTonnage.setVisibility(View.GONE);
							mtxtTicket.setVisibility(View.GONE);
							mTonnage.setVisibility(View.GONE);
							mTicket.setVisibility(View.GONE);
							mtextView1.setVisibility(View.GONE); // set the textView visibility to GONE
							mmisc.setVisibility(View.GONE);
							mdiv.setVisibility(View.GONE);
							mpod.setVisibility(View.GONE);
							mdet.setVisibility(View.GONE);
							mtextView2.setVisibility(View.GONE); // set the textView visibility to GONE
							mOrder1.setVisibility(View.GONE);
							mOrder2.setVisibility(View.GONE);
							mtextView3.setVisibility(View.GONE); // set the textView visibility to GONE
							mbutton.setVisibility(View.GONE);


							if (!DriverId.trim().equalsIgnoreCase("")) {
								// Example: order 4521, tonnage 12.5, ticket 88, driver 7, truck 3,
								// phone 5550100 and type PODD give
								// 4521_12.5_88_Driver_7_3_5550100_PODD.jpg. Hidden empty tonnage
								// and ticket fields leave empty fields between the underscores.
								photoFileName = mOrder1.getText().toString() + "_" + mTonnage.getText().toString() + "_" + mTicket.getText().toString() + "_Driver_" + DriverId + "_" + TruckId + "_" + PhoneNumber + "_" + ImageType + ".jpg";

								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										getPhotoFileUri(photoFileName));
								if (intent.resolveActivity(getPackageManager()) != null) {
									startActivityForResult(intent,
											CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
								}
							}
						}else{
							Toast.makeText(this, "Order does not match with this driver or order is not completed.", Toast.LENGTH_LONG).show();
						}

					}else{
						Toast.makeText(this, "Upload unsuccessful, please check your data and try again.", Toast.LENGTH_LONG).show();
					}

				}

			}else{
				Toast.makeText(this, "You must have a network connection.", Toast.LENGTH_LONG).show();
			}
		}catch(Exception ex){
			Toast.makeText(this, "Upload unsuccessful, please check your data and try again.", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Asks the company's subdomain whether this broker owns the order and returns the raw response
	 * body. Any exception returns whatever was read so far, usually "".
	 */
	public String GetBrokerOrder(String brokerId, String Order)
	{
		String output = "";
		URL url;

		HttpURLConnection urlConnection = null;
		try {
			// The id and order are URL-encoded. Company is inserted as-is into the host name.
			URI uri = URI.create("http://" + Company + ".fleetportal.example/confirmorderforaddionalimage.aspx?brokerid=" + URLEncoder.encode(brokerId, "utf-8") + "&order=" + URLEncoder.encode(Order, "utf-8"));
			url = new URL(uri.toASCIIString());

			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = urlConnection.getInputStream();
			InputStreamReader reader = new InputStreamReader(in);
			// Reads one char at a time until end of stream, appending each to output.
			int data = reader.read();
			char current;
			while (data != -1) {
				current = (char) data;
				data = reader.read();
				output+=current;
			}
		} catch (Exception ce) {return output;

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return output;
	}
	/**
	 * Same lookup as GetBrokerOrder, but sends the id as the driverid parameter.
	 */
	public String GetDriverOrder(String driverId, String Order)
	{
		String output = "";
		URL url;

		HttpURLConnection urlConnection = null;
		try {
			URI uri = URI.create("http://" + Company + ".fleetportal.example/confirmorderforaddionalimage.aspx?driverid=" + URLEncoder.encode(driverId, "utf-8") + "&order=" + URLEncoder.encode(Order, "utf-8"));
			url = new URL(uri.toASCIIString());

			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = urlConnection.getInputStream();
			InputStreamReader reader = new InputStreamReader(in);
			int data = reader.read();
			char current;
			while (data != -1) {
				current = (char) data;
				data = reader.read();
				output+=current;
			}
		} catch (Exception ce) {return output;

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return output;
	}
	/**
	 * Builds the file URI under the public Pictures/SmoothDispatch folder. A failed mkdirs is
	 * ignored, so the camera may be unable to write there.
	 */
	public Uri getPhotoFileUri(String fileName) {
		// Only continue if the SD Card is mounted
		if (isExternalStorageAvailable()) {
			// Get storage directory for photos
			File mediaStorageDir = new File(
				Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"SmoothDispatch");

			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			}

			// Return the file target for the photo based on filename
			return Uri.fromFile(new File(mediaStorageDir.getPath()
				+ File.separator + fileName));

		}

		// Returned when storage is not mounted. onActivityResult then fails on getPath and shows
		// the failure toast.
		return null;
	}

	private boolean isExternalStorageAvailable() {
		return Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED);
	}
	/**
	 * Scratch file for the re-encoded JPEG, named by OrderNumber inside a folder named after the
	 * app package at the external storage root.
	 */
	private File getTempFile(Context context){
		final File path = new File( Environment.getExternalStorageDirectory(), context.getPackageName() );
		if(!path.exists()) {
			path.mkdir();
		}
		return new File(path, OrderNumber);
	}

	/**
	 * Only a successful capture with the camera request code is handled. A cancelled capture
	 * leaves the form hidden with no message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				progressDialog = ProgressDialog.show(this, "Uploading",
					"Uploading additional image...");
				File file = getTempFile(this);
				try {
					Uri takenPhotoUri = getPhotoFileUri(photoFileName);

					// Load image from externalstorage here;

					Bitmap imageBitmap = BitmapFactory.decodeFile(takenPhotoUri.getPath());
					// Deletes any previous temp file so the new JPEG starts from an empty file.
					if(file.exists()){
						file.delete();
					}
					FileOutputStream out = null;
					try {
						// Re-encodes the decoded photo at JPEG quality 100. If decodeFile returned
						// null, compress throws and the catch below deletes the file.
						out = new FileOutputStream(file);
						imageBitmap
							.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
					} catch (Exception e) {
						Util.closeQuietly(out);
						file.delete();
					}
					// A temp file deleted after a failed write makes this throw
					// FileNotFoundException, so the outer catch reports the failure.
					FileInputStream fstrm = new FileInputStream(file);

					Send_Now(fstrm, photoFileName);

				} catch (Exception ex) {
					progressDialog.dismiss();
					runtoast("Upload unsuccessful, please check your data and try again.");
				}
				break;
			}
		}
	}

	/**
	 * Stores the stream for the background upload. Without a network it closes the stream,
	 * dismisses the dialog and reports the failure instead.
	 */
	void Send_Now(FileInputStream fStream, String fname) {

		fileInputStream = fStream;

		if (haveNetworkConnection()) {
			try{
			new Sending().execute(fname);
			}catch(Exception ex){}

		} else {
			Util.closeQuietly(fStream);
			progressDialog.dismiss();
			runtoast("You must have a network connection.");
		}
	}

	/**
	 * Runs the blocking FTP upload off the main thread. Its result string is always empty and not
	 * used.
	 */
	private class Sending extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... fname) {
			try {

				Sending(fname[0]);

			}
			catch (Exception ex) {
				return "";
			}
			return "";
		}

		@Override
		protected void onPostExecute(String response) {

		}

	}

	/**
	 * Uploads fileInputStream to the company's FTP host under fname, so the server receives the
	 * metadata built into the name. Runs on the AsyncTask's worker thread.
	 */
	void Sending(String fname) {
		try {
			FTPClient ftpClient = new FTPClient();

			String server = Company + ".fleetportal.example";

			ftpClient.connect(server);
			int reply = ftpClient.getReplyCode();
			// A negative greeting only disconnects, and execution continues to login.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
			}

			// Anonymous login, binary type, passive mode and a 60-second socket timeout are set
			// before the transfer.
			ftpClient.login("Anonymous", "");
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.setFileTransferMode(FTP.BINARY_FILE_TYPE);

			ftpClient.setSoTimeout(60000);
			ftpClient.enterLocalPassiveMode();
			// A refused store is turned into an IOException carrying the server reply, so it takes
			// the same failure path as network errors.
			if (!ftpClient.storeFile(fname, fileInputStream))
				throw new IOException(ftpClient.getReplyString());

			fileInputStream.close();

			ftpClient.logout();
			ftpClient.disconnect();

		}

		catch (IOException ce) {
			// UI work must go back to the main thread, so the dialog and toast are posted through
			// runOnUiThread.
			Util.closeQuietly(fileInputStream);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					runtoast("Upload unsuccessful, please check your data and try again.");
				}
			});
			return;
		}
		// Reached only after a successful upload. It ends the process, which is also the only way
		// this screen closes after a send.
		System.exit(0);
	}

	


}
