package com.vallenor.security.gcm;

/**
 * Turns numeric message codes into readable names for logging.
 */
public class MessageCodeNames {

    /**
     * Unknown codes return their decimal string, for example 42 gives "42". A null argument throws
     * NullPointerException.
     */
    public static  String describeCode(Integer messageCode) {
        String retVal = messageCode.toString();
        switch (messageCode) {
        
        case 192:
            retVal = "IOCTRL_TYPE_VIDEO_START_RESP";
            break;
        case 193:
            retVal =  "IOCTRL_TYPE_VIDEO_STOP_RESP";
            break;
        case 194:
            retVal =  "IOCTRL_TYPE_AUDIO_START_RESP";
            break;
        case 195:
            retVal = "IOCTRL_TYPE_AUDIO_STOP_RESP";
            break;
        case 196:
            retVal = "IOCTRL_TYPE_SPEAKER_START_RESP";
            break;
        case 197:
            retVal = "IOCTRL_TYPE_SPEAKER_STOP_RESP";
            break;
        // Grouped by name: IOCTRL responses, CONN_INFO codes in the 5000s, STATUS_INFO from 5111,
        // and OM codes from 5210.
        case 6:
            retVal = "IOCTRL_TYPE_DEVINFO_RESP";
            break;
        case 101:
            retVal = "IOCTRL_TYPE_GET_ONET_DEVINFO_RESP";
            break;
        case 5009:
            retVal = "CONN_INFO_CONNECTED";
            break;/**< Connection request to the device: connected */
        case 5001:
            retVal = "CONN_INFO_CONNECTING";
            break;/**< Connection request to the device: connecting */
        case 5002:
            retVal = "CONN_INFO_NO_NETWORK";
            break;/**< Connection request to the device: no network */
        case 5003:
            retVal = "CONN_INFO_CONNECT_WRONG_DID";
            break;/**< Connection request to the device: wrong ID */
        case 5004:
            retVal = "CONN_INFO_CONNECT_WRONG_PWD";
            break;/**< Connection request to the device: wrong pwd */
        case 5005:
            retVal = "CONN_INFO_CONNECT_FAIL";
            break;/**< Connection request to the device: connect fail */
        case 5006:
            retVal = "CONN_INFO_SESSION_CLOSED";
            break;/**< Connection request to the device: session closed */
        case 5000: 
            retVal = "CONN_INFO_UNKNOWN";
            break;/**< Connection request to the device: unknown */
        case 5111: 
            retVal = "STATUS_INFO_AV_ONLINENUM";
            break;/**< Online number of connected clients */
        case 5112: 
            retVal = "STATUS_INFO_AV_RESOLUTION";
            break;/**< Camera video resolution */
        case 5113: 
            retVal = "STATUS_INFO_CAM_INDEX_FROM_DEV";
            break;/**< Camera index sent by device */
        case 5114: 
            retVal = "STATUS_INFO_REMOTE_RECORDING";
            break;/**< Remote device recording status */

        case 5210: 
            retVal = "OM_GET_ONE_PIC_FROM_STREAM";
            break;
        case 5211: 
            retVal = "OM_IOCTRL_RECORD_PLAY_END";
            break;
        case 5212: 
            retVal = "OM_SHOW_DEVICE_VIDEO";
            break;
        case 5213: 
            retVal = "OM_SHOW_OFFLINE_PIC";
            break;
        case 5214: 
            retVal = "OM_GET_ONE_PIC_TIMEOUT";
            break;
        default:
            break;
        }
        return retVal;
    }

}
