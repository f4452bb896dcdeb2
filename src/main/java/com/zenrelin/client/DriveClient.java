/*
 * Abstract drive client whose factory ignores bindingDrive and returns
 * GoogleDriveManager.getInstance for the context, client id and secret. Subclasses implement token
 * refresh, folder and file listing, download with cancel and deletion, and take a listener through
 * setListener.
 */
package com.zenrelin.client;

import android.content.Context;

/**
 * A cloud drive the camera records to. Google Drive (GoogleDriveManager) is the only one.
 */
public abstract class DriveClient
{
    public static DriveClient newInstance( Context context, String bindingDrive, String clientId, String clientSecret )
    {
        return GoogleDriveManager.getInstance( context, clientId, clientSecret );
    }

    public abstract void startTokenRefresh( String refreshToken );
    public abstract void startFolderListing();
    public abstract void startFileFetch( DriveFile2 folder );
    public abstract void setListener( DriveListener listener );
    public abstract void startDownload( String path, DriveFile file );
    public abstract void cancelDownload();
    public abstract boolean deleteFile( String fileId );
}
