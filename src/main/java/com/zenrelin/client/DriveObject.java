package com.zenrelin.client;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A camera's cloud binding as OmguardWebController.fetchDidStatus reports it: login state 0 when
 * bound, and the drive's refresh token.
 */
public class DriveObject implements Serializable
{
    private final int loginState;
    private final int driveType;
    private final String refreshToken;

    public DriveObject( int loginState, Bundle status )
    {
        this.loginState = loginState;
        this.driveType = status.getInt( "DriveType" );
        this.refreshToken = status.getString( "RefreshToken", "" );
    }

    public int getLoginState() { return loginState; }
    public int getDriveType() { return driveType; }
    public String getRefreshToken() { return refreshToken; }
}
