package com.galnemex.oshialertprocessor.portalapi;

import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.db.AlertContextSubscriberInterface;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.oshi.AbstractInfo;
import com.galnemex.oshialertprocessor.oshi.CircularInfoList;
import com.galnemex.oshialertprocessor.oshi.CircularInfoListSubscriberInterface;
import com.galnemex.oshialertprocessor.oshi.DiskInfo;
import com.galnemex.oshialertprocessor.oshi.FileSystemInfo;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemon;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMapListenerInterface;
import com.galnemex.oshialertprocessor.product.Lib;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class PortalApiProcesslet implements HTTPdWebSocketProcessletInterface, CircularInfoListSubscriberInterface,
        															ConnectedOshiDaemonsMapListenerInterface, AlertContextSubscriberInterface
    {
	private volatile ServerContext						serverContext							= null;
	private long										apiUserId								= -1;
	private volatile LinkedBlockingDeque<JsonObject>	jsonOutputQueue							= new LinkedBlockingDeque<JsonObject>();
	private volatile String								jsonOutputQueueRandomId					= Lib.generateRandomString(14);



    
	
	
	
	
	
	

	
	

	
	


	//----------------------------------------------------
	//for CircularInfoListSubscriberInterface
	public void onReceiveOshiHistoricalInfo(String oshiDaemonUniqueId, String oshiSubject, List<AbstractInfo> oshiInfoList,
											long maxDataStorageTimeSeconds, long collectIntervalSeconds) throws Exception
		{
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", 					"onReceiveOshiHistoricalInfo");
    	jsonApiResponse.addPayload("timestamp", 				System.currentTimeMillis());
    	jsonApiResponse.addPayload("oshiDaemonUniqueId", 		oshiDaemonUniqueId);
    	jsonApiResponse.addPayload("oshiSubject", 				oshiSubject);
    	jsonApiResponse.addPayload("maxDataStorageTimeSeconds", maxDataStorageTimeSeconds);
    	jsonApiResponse.addPayload("collectIntervalSeconds", 	collectIntervalSeconds);
    	JsonArray oshiInfoArray = new JsonArray();
    	for (AbstractInfo abstractInfo : oshiInfoList)
    		{
    		oshiInfoArray.add(abstractInfo.toJsonObject());
    		}
    	jsonApiResponse.addPayload("oshiInfoArray", oshiInfoArray);					//contains the historical data
    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		}
	
	public void onReceiveOshiInfo(String oshiDaemonUniqueId, String oshiSubject, AbstractInfo oshiInfo,
									long maxDataStorageTimeSeconds, long collectIntervalSeconds) throws Exception
		{
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", 					"onReceiveOshiInfo");
    	jsonApiResponse.addPayload("timestamp", 				System.currentTimeMillis());
    	jsonApiResponse.addPayload("oshiDaemonUniqueId", 		oshiDaemonUniqueId);
    	jsonApiResponse.addPayload("oshiSubject", 				oshiSubject);
    	jsonApiResponse.addPayload("maxDataStorageTimeSeconds",	maxDataStorageTimeSeconds);
    	jsonApiResponse.addPayload("collectIntervalSeconds", 	collectIntervalSeconds);
    	jsonApiResponse.addPayload("oshiInfo", 					oshiInfo.toJsonObject());	//contains one single current object
    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());
		}
    //----------------------------------------------------

    
    
	
    
    
    
	
	
    //----------------------------------------------------
    //for ConnectedOshiDaemonsMapListenerInterface
   	public void onConnectedOshiDaemon(ConnectedOshiDaemon connectedOshiDaemon) throws Exception
   		{
   		for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystemsByUniqueId(serverContext.getHttpdContext(),
   																						connectedOshiDaemon.getOshiDaemonUniqueId(),
   																						true))
   			{
   			if (oshiSystem.ownerUserId == apiUserId)
   				{
   				JsonApiResponse jsonApiResponse = new JsonApiResponse();
   		    	jsonApiResponse.addPayload("action", 			"onConnectedOshiDaemon");
   		    	jsonApiResponse.addPayload("timestamp", 		System.currentTimeMillis());
   		    	jsonApiResponse.addPayload("oshiSystemId", 		oshiSystem.oshiSystemId.longValue());
   		    	jsonApiResponse.addPayload("oshiDaemonUniqueId",oshiSystem.oshiDaemonUniqueId);
   		    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());
   				}
   		    }
   		}

   	public void onDisconnectedOshiDaemon(String oshiDaemonUniqueId) throws Exception
	   	{
	   	for (OshiSystemTable.Data oshiSystem : OshiSystem.getAllOshiSystemsByUniqueId(serverContext.getHttpdContext(),
																						oshiDaemonUniqueId,
																						true))
	   		{
	   		if (oshiSystem.ownerUserId == apiUserId)
	   			{
	   			JsonApiResponse jsonApiResponse = new JsonApiResponse();
	   	    	jsonApiResponse.addPayload("action", 			"onDisconnectedOshiDaemon");
	   	    	jsonApiResponse.addPayload("timestamp", 		System.currentTimeMillis());
	   	    	jsonApiResponse.addPayload("oshiSystemId", 		oshiSystem.oshiSystemId.longValue());
	   	    	jsonApiResponse.addPayload("oshiDaemonUniqueId",oshiSystem.oshiDaemonUniqueId);
	   	    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	   			}
	   	    }
	   	}
    //----------------------------------------------------

    
    
    
    
    
    
    
    
    
    
    
	private void getNetworkConnectionsListInfo(JsonObject inputObject) throws InterruptedException
    	{
    	String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", "getNetworkConnectionsListInfo");
    	ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
    	if (connectedOshiDaemon == null)
    		{
    		jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
    	//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
    	JsonObject daemonRequestObject = new JsonObject();
    	daemonRequestObject.add("action", "getNetworkConnectionsListInfo");
    	daemonRequestObject.add("context", jsonOutputQueueRandomId);
    	connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
    	}
    
    private void getDiskInfo(JsonObject inputObject) throws InterruptedException
    	{
    	String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", "getDiskInfo");
    	ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
    	if (connectedOshiDaemon == null)
    		{
    		jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
    	//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
    	JsonObject daemonRequestObject = new JsonObject();
    	daemonRequestObject.add("action", "getDiskInfo");
    	daemonRequestObject.add("context", jsonOutputQueueRandomId);
    	connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
    	}
    
    
    private void getDiskInfoFromCache(JsonObject inputObject) throws InterruptedException
    	{
    	String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
    	boolean includeHistoricalData = inputObject.getBoolean("includeHistoricalData", false);
    	String callerContext = inputObject.getString("callerContext", "");
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", "getDiskInfoFromCache");
    	jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);
    	jsonApiResponse.addPayload("callerContext", callerContext);
    	ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
    	if (connectedOshiDaemon == null)
    		{
    		jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	//Getting the information from the cache of the alert processor:
    	CircularInfoList circularInfoList = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).
    																						getCircularInfoList("DISK");
    	AbstractInfo abstractInfo = circularInfoList.getLast();
    	if (abstractInfo == null)
    		{
    		jsonApiResponse.setGenericErrorText("No DiskInfo available");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	//Current info:
    	DiskInfo diskInfo = (DiskInfo)abstractInfo;	
    	jsonApiResponse.addPayload("diskInfo", 					diskInfo.toJsonObject());
    	//Historical data:
    	if (includeHistoricalData == true)
	    	{
	    	List<AbstractInfo> abstractInfoList = circularInfoList.getSortedList();		//got this information from the server context
	    	JsonArray diskInfoHistoricalDataArray = new JsonArray();
	    	for (AbstractInfo abstrInfo : abstractInfoList)
	    		{
	    		DiskInfo histDiskInfo = (DiskInfo)abstrInfo;	
	    		diskInfoHistoricalDataArray.add(histDiskInfo.toJsonObject());
	    		}
	    	jsonApiResponse.addPayload("diskInfoHistoricalDataArray", 		diskInfoHistoricalDataArray);
	    	}	
    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());		
    	}
    
    
    private void getFileSystemInfo(JsonObject inputObject) throws InterruptedException
		{
		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getFileSystemInfo");
		ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
		if (connectedOshiDaemon == null)
			{
			jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
			}
		connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
		//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
		JsonObject daemonRequestObject = new JsonObject();
		daemonRequestObject.add("action", "getFileSystemInfo");
		daemonRequestObject.add("context", jsonOutputQueueRandomId);
		connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
		}
    
    
    private void getFileSystemInfoFromCache(JsonObject inputObject) throws InterruptedException
    	{
    	String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
    	JsonApiResponse jsonApiResponse = new JsonApiResponse();
    	jsonApiResponse.addPayload("action", "getFileSystemInfoFromCache");
    	jsonApiResponse.addPayload("oshiDaemonUniqueId", oshiDaemonUniqueId);
    	ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
    	if (connectedOshiDaemon == null)
    		{
    		jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	//Getting the information from the cache of the alert processor:
    	AbstractInfo abstractInfo = serverContext.getAlertProcessorDataCache().getCachedOshiDaemonData(oshiDaemonUniqueId).
    														getCircularInfoList("FILE_SYSTEM").getLast();
    	if (abstractInfo == null)
    		{
    		jsonApiResponse.setGenericErrorText("No FileSystemInfo available");
    		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
    		return;
    		}
    	//Data:
    	FileSystemInfo fileSystemInfo = (FileSystemInfo)abstractInfo;	
    	jsonApiResponse.addPayload("fileSystemInfo", 					fileSystemInfo.toJsonObject());
    	jsonOutputQueue.putFirst(jsonApiResponse.toJson());		
    	}
    
    
    private void getProcessListInfo(JsonObject inputObject) throws InterruptedException
		{
		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		long collectDataMillis = inputObject.getLong("collectDataMillis", -1);
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getProcessListInfo");
		ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
		if (connectedOshiDaemon == null)
			{
			jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
			}
		connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
		//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
		JsonObject daemonRequestObject = new JsonObject();
		daemonRequestObject.add("action", "getProcessListInfo");
		daemonRequestObject.add("context", jsonOutputQueueRandomId);
		daemonRequestObject.add("collectDataMillis", collectDataMillis);
		connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
		}
    
    
    private void getProcessInfo(JsonObject inputObject) throws InterruptedException
		{
		String oshiDaemonUniqueId = inputObject.getString("oshiDaemonUniqueId", "");
		int pid = inputObject.getInt("pid", -1);
		String guiContext = inputObject.getString("guiContext", "");
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getProcessInfo");
		jsonApiResponse.addPayload("pid", pid);
		jsonApiResponse.addPayload("guiContext", guiContext);
		ConnectedOshiDaemon connectedOshiDaemon = serverContext.getConnectedOshiDaemonsMap().getConnectedOshiDaemon(oshiDaemonUniqueId);
		if (connectedOshiDaemon == null)
			{
			jsonApiResponse.setGenericErrorText("OSHI daemon " + oshiDaemonUniqueId + " not connected to alert processor");
			jsonOutputQueue.putFirst(jsonApiResponse.toJson());
			return;
			}
		connectedOshiDaemon.addClientOutputQueue(jsonOutputQueueRandomId, jsonOutputQueue);
		//Requesting the OSHI daemon to perform this and send the result via it's ConnectedOshiDaemon output queue:
		JsonObject daemonRequestObject = new JsonObject();
		daemonRequestObject.add("action", "getProcessInfo");
		daemonRequestObject.add("pid", pid);
		daemonRequestObject.add("guiContext", guiContext);
		daemonRequestObject.add("collectDataMillis", 1000);				//TODO Magic number!
		daemonRequestObject.add("context", jsonOutputQueueRandomId);
		connectedOshiDaemon.getJsonOutputQueue().putFirst(daemonRequestObject);
		}

    
	






	
	
    }
