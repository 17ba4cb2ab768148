/*
 * Carries one request's ID, HTTP status code and response body between the network tasks and their
 * native callbacks.
 */
package com.ge.ultrasound.primarycare.melody;

public class NetworkReply
{
    public int mRequestID;
    public int mCode;
    public byte[] mBody;

    public NetworkReply(int request, int code)
    {
        mRequestID = request;
        mCode = code;

        mBody = new byte[0];
    }

    /**
     * The code stays 0 and the body stays null until a send call sets them.
     */
    public NetworkReply(int request)
    {
        mRequestID = request;
    }

    public int getRequestID()
    {
        return mRequestID;
    }

    public int getCode()
    {
        return mCode;
    }

    public byte [] getBody()
    {
        return mBody;
    }
}
