package com.obveno.opdarkmodetoggler;

import android.content.Intent;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick settings tile that mirrors and toggles the "oem_black_mode" system setting. Active means
 * black mode is on.
 */
public class QSTileService extends TileService {

    public static Tile mTile;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
    // Called when the tile is pressed
    @Override
    public void onClick() {
        mTile = getQsTile();
//        True if black mode is on
        boolean tileTg = false;
//        Try to read the black mode value from settings
        try {
            // If the setting does not exist, tileTg stays false, so a press treats black mode as
            // off and turns it on.
            tileTg = (Settings.System.getInt(getApplicationContext().getContentResolver(), "oem_black_mode") == 1);
        } catch (Settings.SettingNotFoundException ignored) {
        }
        if (tileTg) {
            MainActivity.disableBl(getApplicationContext());
            // The tile shows the new mode, not the mode read above.
            mTile.setState(Tile.STATE_INACTIVE);
        } else {
            MainActivity.enableBl(getApplicationContext());
            mTile.setState(Tile.STATE_ACTIVE);
        }
        mTile.updateTile();
    }

    // Called when the tile becomes visible
    @Override
    public void onStartListening() {
        super.onStartListening();
        mTile = getQsTile();
//        True if black mode is on
        boolean tileTg = false;
//        Try to read the black mode value from settings
        try {
            tileTg = (Settings.System.getInt(getApplicationContext().getContentResolver(), "oem_black_mode") == 1);
        } catch (Settings.SettingNotFoundException ignored) {
        }
        if (tileTg) {
            // The tile is only changed when one is bound. Nothing is done when mTile is null.
            if (mTile != null && mTile.getState() != Tile.STATE_ACTIVE) {
                getQsTile().setState(Tile.STATE_ACTIVE);
            }
        } else if (mTile != null && mTile.getState() != Tile.STATE_INACTIVE) {
            getQsTile().setState(Tile.STATE_INACTIVE);
        }
        if (mTile != null) {
            mTile.updateTile();
        }

    }
}
