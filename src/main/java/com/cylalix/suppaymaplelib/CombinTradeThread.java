/*
 * Runs one combined trade command on its own thread. It packs the amount, date-time and trade type
 * into a payload behind a five-byte header, sends it through the MapleApi's device with a 3000 ms
 * timeout, and stores the reply on that same MapleApi. The waiting flag is then cleared, including
 * after a caught exception.
 */
package com.cylalix.suppaymaplelib;


import com.cylalix.pSamCardLib.PSamCardApi;

public class CombinTradeThread extends Thread
{
    final MapleApi api;
    private final int amount;
    private final String dateTime;
    private final byte tradeType;

    public CombinTradeThread(MapleApi api, int amount, String dateTime, byte tradeType)
    {
        super();
        this.api = api;
        this.amount = amount;
        this.dateTime = dateTime;
        this.tradeType = tradeType;
    }
    
    @Override
    public void run()
    {
        try
        {
            // The amount is padded to twelve characters before conversion, and only the first six
            // bytes are copied.
            byte[] transAmtBytes = PSamCardApi.getAmountBytes(MapleApi.padToTwelve(String.valueOf(this.amount)));
            // The date-time must convert to at least six bytes, or the copy throws and no response
            // is stored.
            byte[] dateTimeBytes = PSamCardApi.str2Bcd(this.dateTime);
            
            // payload: 6 bytes amount, 6 bytes date and time, trade type, 0x64
            byte[] jdBytes = new byte[14];
            System.arraycopy(transAmtBytes, 0, jdBytes, 0, 6);
            System.arraycopy(dateTimeBytes, 0, jdBytes, 6, 6);
            jdBytes[12] = this.tradeType;
            jdBytes[13] = (byte) 0x64;
            
            byte [] tmpTransCardResult = new byte[300];
            
            byte[] combinTradeReqSJ = new byte[5 + jdBytes.length];
            
            // command header F0 D2 00 01 followed by the payload length
            combinTradeReqSJ[0]=(byte)0xf0;
            combinTradeReqSJ[1]=(byte)0xd2;
            combinTradeReqSJ[2]=(byte)0x00;
            combinTradeReqSJ[3]=(byte)0x01;
            combinTradeReqSJ[4]=(byte)jdBytes.length;	
            System.arraycopy(jdBytes, 0, combinTradeReqSJ, 5, jdBytes.length);
            int tmpTransCardResultLength = MapleApi.getDeviceApi(this.api).transCommand(combinTradeReqSJ, combinTradeReqSJ.length, tmpTransCardResult, 3000L);
            // The response is sized to the returned length, so the unused tail of the 300-byte
            // buffer is dropped.
            MapleApi.setResponse(this.api, new byte[tmpTransCardResultLength]);
            System.arraycopy(tmpTransCardResult, 0, MapleApi.getResponse(this.api), 0, tmpTransCardResultLength);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        MapleApi.setWaiting(this.api, false);
    }
}
