/*
 * Stores user-chosen light and dark wallpapers as PNG files in a "wallpapers" folder under the
 * app's private files directory, and applies one of them as the system wallpaper. addLight and
 * addDark write the files that setLightWallpaper and setDarkWallpaper later read from the same
 * paths. When no file exists, the setters fall back to a bundled drawable, and they do nothing
 * unless the "wallSw" preference is true. deleteUploads removes both files, so the fallbacks apply
 * again.
 */
package com.obveno.opdarkmodetoggler;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WallManage {
    private Context context;

    public WallManage(Context context) {
        this.context = context;
    }

    public void addLight(Bitmap wall){
        // The folder sits directly inside getFilesDir(), so a single mkdir is enough. If it could
        // not be created, the write below fails with an IOException that is caught and printed.
        File path = new File(context.getFilesDir() + "/wallpapers");
        if(!(path.exists() && path.isDirectory())){
            path.mkdir();
        }
        // Any earlier light wallpaper is overwritten, since FileOutputStream truncates an existing
        // file.
        File lightWall = new File(path, "lightWallpaper.png");
        try {
            FileOutputStream lightWallW = new FileOutputStream(lightWall);
            // PNG is lossless, so the quality value 100 does not change the output.
            wall.compress(Bitmap.CompressFormat.PNG, 100, lightWallW);
            lightWallW.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addDark(Bitmap wall){
        File path = new File(context.getFilesDir() + "/wallpapers");
        if(!(path.exists() && path.isDirectory())){
            path.mkdir();
        }
        File darkWall = new File(path, "darkWallpaper.png");
        try {
            FileOutputStream darkWallW = new FileOutputStream(darkWall);
            wall.compress(Bitmap.CompressFormat.PNG, 100, darkWallW);
            darkWallW.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

//    Set the light wall paper
    public void setLightWallpaper(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        // Defaults to false, so the wallpaper is never changed until the option is turned on.
        boolean changeWallpaper = sharedPreferences.getBoolean("wallSw", false);
//        we check if we are enabled in the settings before doing anything
        if(changeWallpaper) {
            File wallpathl = new File(context.getFilesDir() + "/wallpapers");
            File lwall = new File(wallpathl, "lightWallpaper.png");
            WallpaperManager wm = WallpaperManager.getInstance(context.getApplicationContext());
            // An uploaded file takes priority over the bundled light_wallpaper drawable.
            if(lwall.exists() && lwall.isFile()) {
                try {
                     URL lfileUrl = new URL("file://" + lwall.getAbsolutePath());
                    // try-with-resources closes the stream after setStream reads it, even when
                    // setting the wallpaper throws.
                    try (InputStream in = lfileUrl.openStream()) {
                        wm.setStream(in);
                    }
                } catch (IOException e) {
                    // Every IOException, including one thrown by setStream, shows this same "not
                    // found" message.
                    Toast.makeText(context, "Error: file://" + lwall.getAbsolutePath() + "not found.", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    // getIdentifier finds the drawable by name at runtime rather than through an R
                    // constant.
                    wm.setResource(context.getResources().getIdentifier("light_wallpaper", "drawable", context.getPackageName()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //    Set the dark wall paper
    public void setDarkWallpaper(){

        SharedPreferences sharedPreferences = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        boolean changeWallpaper = sharedPreferences.getBoolean("wallSw", false);
//        we check if we are enabled in the settings before doing anything
        if(changeWallpaper) {
            File wallpathd = new File(context.getFilesDir() + "/wallpapers");
            File dwall = new File(wallpathd, "darkWallpaper.png");
            // Same flow as setLightWallpaper, but using darkWallpaper.png and the dark_wallpaper
            // drawable.
            WallpaperManager wm = WallpaperManager.getInstance(context);
            if(dwall.exists() && dwall.isFile()) {
                try {
                    URL dfileUrl = new URL("file://" + dwall.getAbsolutePath());
                    try (InputStream in = dfileUrl.openStream()) {
                        wm.setStream(in);
                    }

                } catch (IOException e) {
                    Toast.makeText(context, "Error: file://" + dwall.getAbsolutePath() + "not found.", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    wm.setResource(context.getResources().getIdentifier("dark_wallpaper", "drawable", context.getPackageName()));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

//    delete uploaded wallpapers
    public void deleteUploads(){
        File wallpaper = new File(context.getFilesDir() + "/wallpapers");
        File lwallFile = new File(wallpaper, "lightWallpaper.png");
        File dwallFile = new File(wallpaper, "darkWallpaper.png");
        boolean dSucc = false;
        boolean lSucc = false;
        // Each file is deleted only if it is present; a missing file leaves its flag false.
        if (lwallFile.exists() && lwallFile.isFile()){
            lSucc = lwallFile.delete();

        }
        if (dwallFile.exists() && dwallFile.isFile()){
            dSucc = dwallFile.delete();

        }
        // The confirmation appears only when both files existed and were deleted. Deleting just
        // one file, or none, shows nothing.
        if (lSucc && dSucc){
            Toast.makeText(context, context.getString(R.string.delete_walls), Toast.LENGTH_SHORT).show();
        }
    }
}
