package com.brimevio.valor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Downloads the image at mUrl on a background thread and logs values read from its pixel bytes.
 * mUrl must be set before execute().
 */
public class StreamConnection extends AsyncTask<Void, Void, Void>
{
	protected Bitmap bitmap;


	protected String mUrl;
	

	@Override
	protected Void doInBackground(Void... voids)
	{
		HttpURLConnection connection = null;
		InputStream backlogStream = null;

		try
		{
			connection = (HttpURLConnection)new URL(mUrl).openConnection();
			connection.setDoInput(true);
			connection.connect();

			backlogStream = connection.getInputStream();

			bitmap = BitmapFactory.decodeStream(backlogStream);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (backlogStream != null)
			{
				try
				{
					backlogStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (connection != null)
			{
				connection.disconnect();
			}
		}

		// bitmap stays null after any caught failure or when the stream cannot be decoded, so
		// nothing is logged.
		if (bitmap != null)
		{
			ByteBuffer blob = ByteBuffer.allocate(bitmap.getByteCount());

			bitmap.copyPixelsToBuffer(blob);

			byte[] blobBytes = blob.array();

			// Recycling only after the copy is fine because the loop below reads only blobBytes.
			bitmap.recycle();

			// Read 8 bytes per tile from the encoded image and log the tile type
			for (int y = 0; y < 6; y++)
			{
				for (int x = 0; x < 6; x++)
				{
					// The largest offset is 8 * (5 + 6*5) = 280, so all 36 tiles need 288 bytes. A
					// small image has fewer pixel bytes, and tiles past its end are skipped.
					int tileOffset = 8 * (1 * y + 6 * x);

					if (tileOffset + 8 > blobBytes.length)
					{
						continue;
					}

					byte[] byteArray = new byte[8];

					for (int ix = 0; ix < 8; ix++)
					{
						byteArray[ix] = blobBytes[tileOffset + ix];
					}

					int v0 = ((byteArray[0] & 0xFF) << 0) + ((byteArray[1] & 0xFF) << 8) + ((byteArray[2] & 0xFF) << 16) + ((byteArray[3] & 0xFF) << 24);
					int v1 = ((byteArray[4] & 0xFF) << 0) + ((byteArray[5] & 0xFF) << 8) + ((byteArray[6] & 0xFF) << 16) + ((byteArray[7] & 0xFF) << 24);

					int tileValue = v0;

					Log.d("#####", "v0=" + v0 + " v1=" + v1);

					if (tileValue == 65535)
					{
						Log.d("#####", "kTileEmpty");
					}
					else
					{
						// Only the low four bits pick the tier. Values 1 to 5 have names, and
						// anything else logs "!!! D".
						switch (tileValue & 0x0F)
						{
							case 0x1:
							{
								Log.d("#####", "kTileCityTier1");
							}
							break;

							case 0x2:
							{
								Log.d("#####", "kTileCityTier2");
							}
							break;

							case 0x3:
							{
								Log.d("#####", "kTileCityTier3");
							}
							break;

							case 0x4:
							{
								Log.d("#####", "kTileCityTier4");
							}
							break;

							case 0x5:
							{
								Log.d("#####", "kTileCityTier5");
							}
							break;

							default:
							{
								Log.d("#####", "!!! D");
							}
							break;
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);
	}
}
