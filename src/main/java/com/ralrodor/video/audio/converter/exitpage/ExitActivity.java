/*
 * Shows an exit screen with up to six app promotions read from a cached JSON file, and lets the
 * user leave or stay. onCreate picks the cache paths, reads and parses the file into the ads list,
 * then binds each of six icon and title slots whose ad has an existing local file. When the file
 * is empty, or no ad has a local file, the activity finishes with RESULT_OK, the same result the
 * exit button gives. writeAdsJson, run through saveAdsAsync, writes a list back to the same path
 * on its own thread.
 */
package com.ralrodor.video.audio.converter.exitpage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import utils.DensityUtils;

import utils.StorageUtils;

import com.ralrodor.video.audio.converter.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Filled by parseAds in file order with at most six entries; screen slot i shows entry i.
	 */
	ArrayList<ExitAd> ads = new ArrayList<>();
	
	private Animation exitAnimation;

	public static String adsUrl = "https://ads.example/ads/ads.json";
    /**
     * When set, icons whose source contains "http" show a progress drawable instead of being
     * loaded.
     */
    public static boolean loadingImages = false;

    private void openAppLink(ExitAd ad, View arg0)
	{

		// A null link does nothing; otherwise the link opens in whatever app handles ACTION_VIEW,
		// and nothing happens when no app does.
		if (ad.appLink != null)
		{

			Uri uri = Uri.parse(ad.appLink);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(uri);

			try
			{
				startActivity(intent);
			} catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Finishes without setting a result, so the caller receives the default canceled result.
	 */
	private void dismiss(View arg0) 
	{
		finish();
	}

	private void confirmExit(View arg0)
	{
		// RESULT_OK tells the caller the user chose to exit.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Serializes each ad under a "data" array using the same keys parseAds reads, then replaces
	 * the file at adsJsonPath; a JSON error leaves jsonStr null and nothing is written.
	 */
	private static void writeAdsJson(ArrayList ads_)
	{
		String jsonStr = null;

		try
		{
			JSONObject jsonObj = new JSONObject();

			JSONArray array = new JSONArray();

			for (int i = 0 ; i < ads_.size(); i++)
			{
				ExitAd _ad = (ExitAd)ads_.get(i);

				JSONObject objData = new JSONObject();

				objData.put("app_name", _ad.appName);

				String localUrl = _ad.localUrl;

				// A null local path is written as an empty string, so parseAds can still read the
				// key back.
				if (localUrl == null)
					localUrl = "";

				objData.put("local_url", localUrl);

				objData.put("app_link", _ad.appLink);

				objData.put("app_icon", _ad.appIcon);

				objData.put("version", _ad.version);

				array.put(i, objData);
			}

			jsonObj.put("data", array);

			jsonStr = jsonObj.toString();

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (jsonStr != null)
		{
			FileOutputStream out = null;

			try
			{

				File file = new File(AdsCacheFiles.adsJsonPath);

				// Creates the ads folder on first write so createNewFile can succeed.
				file.getParentFile().mkdirs();

				if (file.exists())
					file.delete();

				file.createNewFile();

				out = new FileOutputStream(file);

				out.write(jsonStr.getBytes());

				// Set only after the bytes are written; any exception before it leaves the flag as
				// it was.
				AdsCacheFiles.jsonSaved = true;

			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (out != null)
				{
					try
					{
						out.close();

					} catch (IOException v)
					{
						v.printStackTrace();
					}
				}
			}

		}

	}

	private void bindAd(ViewHolder holder, ExitAd ad) 
	{
		holder.title.setText(ad.appName);

		// Placeholder that stays until one of the branches below replaces it.
		holder.icon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.exit_loading));

		String url;

		// A null or empty local path falls back to the remote icon address.
		if (ad.localUrl != null && ad.localUrl.length() != 0)
			url = ad.localUrl;
		else
			url = ad.appIcon;

		if (url.contains("http") && loadingImages)
		{
			holder.icon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.exit_progress));

		}
		else
		{
			Uri uri = Uri.parse(url);

			holder.icon.setImageURI(uri);
		}

		holder.icon.setOnClickListener(v -> ExitActivity.this.openAppLink(ad, v));

		holder.icon.startAnimation(exitAnimation);
	}

    /**
     * Joins lines with no separator, which keeps the JSON valid; a missing file or a read error
     * yields an empty string, which onCreate treats as no ads.
     */
    public static String readAdsJson()
	{
		StringBuilder sb = new StringBuilder();

		File file = new File(AdsCacheFiles.adsJsonPath);

		if (file.exists())
		{
			BufferedReader reader = null;

			try
			{
				reader = new BufferedReader(new FileReader(file));

				String line;

				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}

			} catch (IOException e)
			{
				e.printStackTrace();

				// Drops partial content so a half-read file is never parsed.
				if (sb.length() > 0)
					sb.delete(0, sb.length());

			} finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					} catch (IOException t)
					{
						t.printStackTrace();
					}
				}
			}
		}

		return sb.toString();

	}

    private void parseAds(String jsonStr)
	{
		try
		{
			// Malformed text throws and is caught below; records added before an error stay in the
			// list.
			JSONObject jsonObj = new JSONObject(jsonStr);

			if (jsonObj != JSONObject.NULL)
			{
				JSONArray data = jsonObj.getJSONArray("data");

				if (data != null && data.length() > 0)
				{
					for (int i = 0 ; i < data.length();i ++)
					{
						JSONObject record = data.getJSONObject(i);

						// Records from the seventh on are skipped, since the screen has six slots.
						if (record != JSONObject.NULL && i < 6)
						{
							ExitAd _ad = new ExitAd();
							_ad.appLink = record.getString("app_link");
							_ad.appName = record.getString("app_name");
							_ad.localUrl = record.getString("local_url");
							_ad.appIcon  = record.getString("app_icon");
							// everything after the first 20 characters of the link; empty for a shorter link
							_ad.packageName = _ad.appLink.substring(Math.min(20, _ad.appLink.length()));
							// A missing key or wrong type throws here and ends parsing at this
							// record.
							_ad.version = record.getInt("version");

							ads.add(_ad);
						}
					}

				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

    public static void saveAdsAsync(ArrayList<ExitAd> ads) 
    {
	    // Returns at once; the file is written on a new thread, which sets jsonSaved once the
	    // write succeeds.
	    new Thread(() -> ExitActivity.writeAdsJson(ads)).start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_exit_net);

		try
		{
            // Both branches place the JSON file and the close_ prefix under the same relative
            // folder, differing only in the storage root.
            if (StorageUtils.useAppStorage())
            {
                AdsCacheFiles.adsJsonPath = DensityUtils.getStoragePath(getApplicationContext()) + "/.Vendor/ads/ads.json";
                AdsCacheFiles.closeFilePrefix = DensityUtils.getStoragePath(getApplicationContext()) + "/.Vendor/ads/close_";

            } else
            {
                AdsCacheFiles.adsJsonPath = Environment.getExternalStorageDirectory() + "/.Vendor/ads/ads.json";
                AdsCacheFiles.closeFilePrefix = Environment.getExternalStorageDirectory() + "/.Vendor/ads/close_";
            }

            exitAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_anim);

			// Overrides the resource's duration with 1700 ms for every icon.
			exitAnimation.setDuration(1700);

            String jsonStr = readAdsJson();

            if (jsonStr.length() > 0)
            {
                parseAds(jsonStr);

            } else
            {

                // finish does not return from onCreate, so the setup below still runs, here with
                // an empty list.
                setResult(RESULT_OK);
                finish();

            }

			Button btnRateUs = findViewById(R.id.rate_us);

			Button btnExit = findViewById(R.id.exit);

			btnRateUs.setOnClickListener(v -> ExitActivity.this.dismiss(v));
			btnExit.setOnClickListener(v -> ExitActivity.this.confirmExit(v));

			int[] imageIds = new int[6];

			imageIds[0] = R.id.app_image_1;
			imageIds[1] = R.id.app_image_2;
			imageIds[2] = R.id.app_image_3;
			imageIds[3] = R.id.app_image_4;
			imageIds[4] = R.id.app_image_5;
			imageIds[5] = R.id.app_image_6;

			int[] titleIds = new int[6];

			titleIds[0] = R.id.app_title_1;
			titleIds[1] = R.id.app_title_2;
			titleIds[2] = R.id.app_title_3;
			titleIds[3] = R.id.app_title_4;
			titleIds[4] = R.id.app_title_5;
			titleIds[5] = R.id.app_title_6;


			boolean bZipFileExists  = false;

			// Becomes true when any ad's local file exists; with none, there is nothing to show.
			for (ExitAd ad : ads)
			{
				File file = new File(ad.localUrl);

				if (file.exists())
				{
					bZipFileExists = true;
				}
			}

			if (bZipFileExists == false)
			{
				setResult(RESULT_OK);
				finish();
			}

			// With fewer than six ads, ads.get throws for the later slots and the catch leaves
			// them unbound.
			for (int i = 0; i < 6; i++)
			{
				try
				{
					ViewHolder holder = new ViewHolder();

					holder.icon = ExitActivity.this.findViewById(imageIds[i]);

					holder.title = ExitActivity.this.findViewById(titleIds[i]);

					ExitAd ad = ads.get(i);

					File file = new File(ad.localUrl);

					// An ad whose local file is missing is not bound, so that slot keeps its
					// layout defaults.
					if (file.exists())
					{
						ExitActivity.this.bindAd(holder, ad);
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		
		} catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Pairs the icon and title views of one slot for bindAd.
	 */
	private static class ViewHolder 
	{
		ImageView icon;
		
		TextView title;
	}

}
