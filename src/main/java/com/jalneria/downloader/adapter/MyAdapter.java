/*
 * Shows a list of Application entries as rows of app name, install state and icon. Every icon is
 * downloaded and scaled to 80x80 once, by TakeImages in the constructor, on the calling thread and
 * in list order. TakeImages keeps one slot per list entry, and getView picks the icon for a row by
 * its position. The install label comes from asking the PackageManager whether the entry's package
 * name is known on the device. Row views are recycled through a ViewHolder stored as the view's
 * tag.
 */
package com.jalneria.downloader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalneria.downloader.R;
import com.jalneria.downloader.classe.Application;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("ViewTag")
public class MyAdapter extends ArrayAdapter<Application>  {
	boolean checkAll_flag = false;
	boolean checkItem_flag = false;

	private final Activity context;
	private final List<Application> list; 
	/**
	 * One bitmap per entry of list, at the same index, filled once at construction. Entries whose
	 * icon failed are null, and later changes to list do not refill it.
	 */
	private final ArrayList<Bitmap> IMAGES;

	public MyAdapter(Activity context, List<Application> list) {
		super(context, R.layout.adapter_app, list);
		this.context = context;
		this.list = list;
		// Runs every icon download before the constructor returns, so construction waits on one
		// HTTP request per list entry.
		this.IMAGES = TakeImages();
	}
	@SuppressLint({ "InflateParams", "ViewTag" })
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view already carries its ViewHolder as the unkeyed tag, so findViewById runs
		// only when a row is first inflated.
		ViewHolder viewHolder = null;
		if (view == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.adapter_app, null);
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) view.findViewById(R.id.nomapp);
			viewHolder.install = (TextView) view.findViewById(R.id.install);
			viewHolder.Image = (ImageView) view.findViewById(R.id.iconeimg);
			
			view.setTag(viewHolder);
			
			// The keyed tags store the same widgets again; the else branch below reads only the
			// unkeyed holder set by setTag(viewHolder).
			view.setTag(R.id.iconeimg, viewHolder.Image);
			view.setTag(R.id.nomapp, viewHolder.text);
			view.setTag(R.id.install, viewHolder.install);
		} else
			viewHolder = (ViewHolder) view.getTag();
		
		viewHolder.text.setText("  " + list.get(position).getApp_Nom());
		// Install state is queried on every bind, not cached, so it reflects installs or removals
		// made after the adapter was built.
		if(appInstalledOrNot(list.get(position).getPackag()))
		{
			viewHolder.install.setText("install\u00e9e");
			viewHolder.install.setTextColor(Color.WHITE);
		}
		else 
		{
			viewHolder.install.setText("n'est pas install\u00e9e");
			viewHolder.install.setTextColor(Color.LTGRAY);
		}
		
		try
        {
			// A null slot clears the image. Any exception here, such as a position past the icons
			// fetched at construction, leaves the recycled view's previous image in place.
			viewHolder.Image.setImageBitmap(IMAGES.get(position));
		}
	
        catch (Exception e) {
        }
		
		return view;
	} 
	static class ViewHolder {
		protected TextView text,install;
		protected ImageView Image;
	}
	public ArrayList<Bitmap>  TakeImages()
	{
		ArrayList<Bitmap>  Images = new ArrayList<Bitmap>();
 		// If decodeStream cannot decode the body it returns null, and getResizedBitmap then throws
 		// on it, so the catch records a null slot for that entry. A failure after the add, such as
 		// in close, finds the slot already filled and adds nothing.
 		for(int i=0;i<list.size();i++)
		{
	
			try
			{
				Bitmap bitmap;
				InputStream inputStream;
	
				URL url = new URL(list.get(i).getApp_icone());
				HttpGet request = new HttpGet(url.toURI());
	
	            HttpResponse response = new DefaultHttpClient().execute(request);
	            HttpEntity entity = response.getEntity();
	            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
	            inputStream = bufferedHttpEntity.getContent();
	
	            bitmap = BitmapFactory.decodeStream(inputStream); 
	            bitmap=getResizedBitmap(bitmap,80,80);
	            Images.add(bitmap);
	            inputStream.close();
	        }
			
	        catch (Exception e) {
	            // keep positions aligned with the list when an icon fails to load
	            if (Images.size() <= i)
	                Images.add(null);
	        }
		}  

 
		return Images;
	}
	
	
	
	
 
	/**
	 * Returns true only if getPackageInfo finds the package; NameNotFoundException is the
	 * not-installed case.
	 */
	private boolean appInstalledOrNot(String packageName)
    {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }
	/**
	 * Scales each axis on its own to the target size, so aspect ratio is not kept. A 160x120 icon
	 * gets scaleWidth 80/160 = 0.5 and scaleHeight 80/120 ≈ 0.667, and comes out 80x80. Note that
	 * newHeight comes before newWidth, and passing false to createBitmap turns off filtering.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {  
	    int width = bm.getWidth();  
	    int height = bm.getHeight();  
	    float scaleWidth = ((float) newWidth) / width;  
	    float scaleHeight = ((float) newHeight) / height;  
	    // CREATE A MATRIX FOR THE MANIPULATION  
	    Matrix matrix = new Matrix();  
	    // RESIZE THE BIT MAP  
	    matrix.postScale(scaleWidth, scaleHeight);  
	  
	    // "RECREATE" THE NEW BITMAP  
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);  
	    return resizedBitmap;  
	} 
	
	
	
}
