/*
 * Callbacks for a Drive client's asynchronous steps: token refresh, folder listing, media listing,
 * and file download progress and outcome.
 */
package com.zenrelin.client;

import java.util.List;

public interface DriveListener
{
    public void onTokenReady();    
    public void onTokenFailed();


    public void onFolderListFailed();
    public void onFoldersLoaded( List<DriveFile2> list );

    public void onMediaListFailed();
    public void onMediaLoaded(List<DriveFile> list);

    public void onProgress(int p );
    public void onDownloadFailed();
    public void onDownloadComplete(String str);
}
