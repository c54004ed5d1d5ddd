package net.syralia.dbrepl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.syralia.appproto.BadParameterException;
import net.syralia.appproto.Handler;
import net.syralia.appproto.ParameterSource;
import net.syralia.appproto.Result;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/***************************************************
 * <p>
 * 		This class implements the DP target called 
 * _dbreplMonitor to access the Replication Monitor engine status
 * 
 *******************************************************/
public class ReplMonitorHandler implements Handler {
	

	/****************************************************************************
	* 	opcode to get the status of replication targets
	***************************************************************************/	
	public static final String GET_STATUS="status";
	/****************************************************************************
	* 	opcode to perform a resynchronization on replication targets
	***************************************************************************/	
	public static final String RESYNCH="resynch";
	/****************************************************************************
	* 	opcode to perform a scan on all targets
	***************************************************************************/	
	public static final String SCAN_TARGETS="scantargets";
	/****************************************************************************
	* 	opcode to perform a scan on a specific target queue
	***************************************************************************/	
	public static final String FORCE_SCAN="forcescan";

	/****************************************************************************
	* 	Keys for the get status response
	***************************************************************************/	

	/****************************************************************************
	* 	XML element name in request and response.
	***************************************************************************/	
	public static final String OPCODE = "opcode";
	/****************************************************************************
	* 	time format displayed.
	***************************************************************************/	
	public final static String TIME_FORMAT = "MM/dd/yyyy hh:mm:ss a zzz";
	/****************************************************************************
	* 	value returned for a time value not set.
	***************************************************************************/	
	public final static String NO_TIME = "---";
	/****************************************************************************
	* 	Main element of the repsonse
	***************************************************************************/	
	public static final String RESPONSE = "response";
	/****************************************************************************
	* 	Element which give informations about a target
	***************************************************************************/	
	public static final String TARGET  = "target";
	/****************************************************************************
	* 	target item giving the name (can be multiple time in the document
	***************************************************************************/	
	public static final String NAME    = "name";
	/****************************************************************************
	* 	target item giving the start time of the feeder
	***************************************************************************/	
	public static final String START   = "start-time";
	/****************************************************************************
	* 	target item giving the last scan time of the queue directory
	***************************************************************************/	
	public static final String LAST_SCAN = "last-scan";
	/****************************************************************************
	* 	target item giving the status of the feeder
	***************************************************************************/	
	public static final String STATUS  = "status";
	/****************************************************************************
	* 	target item giving the minor status of the feeder
	***************************************************************************/	
	public static final String MIN_STATUS  = "min-status";
	/****************************************************************************
	* 	target item giving the number of completed request for this queue
	***************************************************************************/	
	public static final String COMPLETED = "completed";
	/****************************************************************************
	* 	target item giving the number of completed request from last scan
	***************************************************************************/	
	public static final String LAST_COMPLETED = "last-completed";
	/****************************************************************************
	*  element sub-element of a target, last known failure on feeder
	***************************************************************************/	
	public static final String LAST_ERROR = "last-error";
	/****************************************************************************
	* 	error item giving the code of the failure 
	***************************************************************************/	
	public static final String ERR_CODE   = "err-code";
	/****************************************************************************
	* 	error item giving the reason  of the failure 
	***************************************************************************/	
	public static final String REASON     = "reason";
	/****************************************************************************
	* 	error item giving the short message  of the failure 
	***************************************************************************/	
	public static final String MESSAGE    = "message";
	/****************************************************************************
	* 	error item giving the detailed message of the failure
	***************************************************************************/	
	public static final String DETAILS    = "details";
	/****************************************************************************
	* 	error item giving the time of the failure
	***************************************************************************/	
	public static final String ERR_TIME   = "err-time";
	

	@Override
	public String getName() {
        return "dbreplMonitor";
	}
	
	@Override
	public String getAppName() {
        return "_dbreplMonitor";
	}
	/************************************************************************************
	* Execute is the basic abstract method of not embedded handlers.
	* It is responsible to interpret parameters and launch the corresponding sub-method 
	**************************************************************************************/
	public Result execute(ParameterSource parameterSource) throws BadParameterException {
		// Get the replication monitor extension
		IReplMonitor monitor = (IReplMonitor)ServerInfo.getInstance().getExtension(IReplMonitor.REG_NAME);
		// Without a registered monitor no opcode can be served, so the request is refused before
		// the input document is even read.
		if(monitor == null) {
			throw new BadParameterException("Replication Monitor not registered");
		}
		// Interpret the input document
		Element rootElement = parameterSource.getDocument().getDocumentElement();
		// getElementsByTagName searches all descendants, so an opcode element nested at any depth
		// is accepted; when several are present only the first in document order is used.
		NodeList opCodeElements = rootElement.getElementsByTagName(OPCODE);
		if ((opCodeElements == null) || (opCodeElements.getLength() == 0))
			throw new BadParameterException("Missing opcode element in request");
		String opCode = XMLUtil.getElementText(opCodeElements.item(0));
		// A missing text value is rejected here; any other text reaches the dispatch below and
		// fails there if it is not one of the four opcodes.
		if (opCode == null)
			throw new BadParameterException("Missing opcode value in request");

		// prepare the XML response document
		Document responseDoc;
		try {
			// A fresh builder is made on each request, so no parser state is shared between
			// concurrent calls.
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			responseDoc = documentBuilder.newDocument();
		} catch (ParserConfigurationException ex) {
			// A parser configuration failure reaches the caller through the same exception type as
			// a bad request.
			throw new BadParameterException("Get new XML Document failed: " + ex.toString());
		}

		// The root is created before dispatch so every opcode returns at least an empty response
		// element; getStatus finds it again through getDocumentElement.
		Element responseRoot = responseDoc.createElement(RESPONSE);
		responseDoc.appendChild(responseRoot);

		// Matching ignores case, so "STATUS" or "Status" also select the status opcode.
		if (opCode.equalsIgnoreCase(GET_STATUS))
			getStatus(monitor, rootElement, responseDoc);
		else if (opCode.equalsIgnoreCase(RESYNCH))
			resynch(monitor, rootElement, responseDoc);
		else if (opCode.equalsIgnoreCase(SCAN_TARGETS))
			scanTargets(monitor, rootElement, responseDoc);
		else if (opCode.equalsIgnoreCase(FORCE_SCAN))
			forceScan(monitor, rootElement, responseDoc);
		else
			throw new BadParameterException("Unrecognized opcode value in request: " + opCode);
		
		return new ResultImpl(responseDoc);
	}
	/************************************************************************************
	* getStatus returns all informations kept by the replication monitor
	* 
	* @param monitor engine of replication monitoring
	* @param requestRoot the request received.
	* @param responseDoc the result in XML document returned 
	**************************************************************************************/
	private void getStatus(IReplMonitor monitor, Node requestRoot, Document responseDoc) throws BadParameterException
	{
		// The iterator is untyped; each element is cast to String and used as the target name for
		// every lookup that follows.
		Iterator it = monitor.getReplicationTargets();
		Element responseRoot = responseDoc.getDocumentElement();
		while (it.hasNext())
		{
			Element targetElt = responseDoc.createElement(TARGET);
			responseRoot.appendChild(targetElt);
			String name = (String)it.next();
			XMLUtil.addElementText(responseDoc, targetElt, NAME, name);
			// Concatenating with the empty string turns each value into its text form for the
			// element body.
			XMLUtil.addElementText(responseDoc, targetElt, STATUS, "" + monitor.getStatus(name));
			XMLUtil.addElementText(responseDoc, targetElt, MIN_STATUS, "" + monitor.getMinorStatus(name));
			XMLUtil.addElementText(responseDoc, targetElt, COMPLETED, "" + monitor.getNbCompletedRequests(name));
			XMLUtil.addElementText(responseDoc, targetElt, LAST_COMPLETED, "" + monitor.getNbLastCompletedRequests(name));
			XMLUtil.addElementText(responseDoc, targetElt, LAST_SCAN, timestamp(monitor.getLastReplication(name)));
			
			ReplError error = monitor.getLastError(name);
			// The last-error element is present only when an error has been recorded, so readers
			// must treat its absence as no known failure.
			if (error != null)
			{
				Element errElt = responseDoc.createElement(LAST_ERROR);
				targetElt.appendChild(errElt);
				XMLUtil.addElementText(responseDoc, errElt, ERR_CODE, "" + error.getHttpCode());
				XMLUtil.addElementText(responseDoc, errElt, REASON, error.getReason());
				XMLUtil.addElementText(responseDoc, errElt, MESSAGE, error.getMessage());
				XMLUtil.addElementText(responseDoc, errElt, DETAILS, error.getDetails());
				XMLUtil.addElementText(responseDoc, errElt, ERR_TIME, timestamp(error.getTime()));
			}
		}
	}
	/************************************************************************************
	* resynch starts a DB resynchronization on each requested target
	* 
	* @param monitor engine of replication monitoring
	* @param requestRoot the request received.
	* @param responseDoc the result in XML document returned 
	* @throws BadParameterException 
	**************************************************************************************/
	private void resynch(IReplMonitor monitor, Element requestRoot, Document responseDoc) throws BadParameterException
	{
		// reinitialize the failed queue
		NodeList targets = requestRoot.getElementsByTagName(TARGET);
		// Target elements are also found at any depth under the request root; the text of each one
		// is a target name.
		if ((targets == null) || (targets.getLength() == 0))
			throw new BadParameterException("Missing target element(s) in request");
		
		// Both strings stay null until a name is added, then grow as comma-separated lists; with
		// targets a, b, c where only b is unknown, success ends as "a, c" and error as "b".
		String success = null;
		String error = null;
		for (int i = 0; i < targets.getLength(); i++)
		{
			Node target = targets.item(i);
			String name = XMLUtil.getElementText(target);
			try
			{
				// Do the resynchro.
				monitor.resyncTarget(name);
				success=(success!=null?success+", ":"")+name;
			}
			catch (IllegalArgumentException ex)
			{
				error=(error!=null?error+", ":"")+name;
			}
		}
		
		// A single unknown target makes the whole request fail, yet the other targets have already
		// been resynchronized, so the message names both groups.
		if (error != null)
		{
			// Unknown targets, return an error
			String msg = "Unable to start DB resynchronization on the unknown targets: " + error;
			if (success != null)
				msg += "\nDB resynchronization started on the targets " + success;
			throw new BadParameterException(msg);
		}
	}
	/************************************************************************************
	* scanTargets performs a scan of target queue directories
	* 
	* @param monitor engine of replication monitoring
	* @param requestRoot the request received.
	* @param responseDoc the result in XML document returned 
	**************************************************************************************/
	private void scanTargets(IReplMonitor monitor, Element requestRoot, Document responseDoc)
	{
		// The request content is ignored and nothing is added, so the response stays an empty
		// response element.
		monitor.scanTargets();
	}	
	/************************************************************************************
	* forceScan performs a real scan of a single target
	* 
	* @param monitor engine of replication monitoring
	* @param requestRoot the request received.
	* @param responseDoc the result in XML document returned 
	**************************************************************************************/
	private void forceScan(IReplMonitor monitor, Element requestRoot, Document responseDoc) throws BadParameterException
	{
		// start the force scan of the queue
		NodeList targets = requestRoot.getElementsByTagName(TARGET);
		if ((targets == null) || (targets.getLength() == 0))
			throw new BadParameterException("Missing target element(s) in request");
		
		String success = null;
		String error = null;
		for (int i = 0; i < targets.getLength(); i++)
		{
			Node target = targets.item(i);
			String name = XMLUtil.getElementText(target);
			try
			{
				// Same rules as in resynch: an IllegalArgumentException marks the name as unknown
				// and the loop goes on with the next target.
				monitor.scanQueue(name);
				success=(success!=null?success+", ":"")+name;
			}
			catch (IllegalArgumentException ex)
			{
				error=(error!=null?error+", ":"")+name;
			}
		}
		
		// When this error is raised the other named queues have already been scanned.
		if (error != null)
		{
			// Unknown targets, return an error
			String msg = "Unable to force scan for the unknown targets: " + error;
			if (success != null)
				msg += "\nDB forced scan on the targets " + success;
			throw new BadParameterException(msg);
		}
	}

	/************************************************************************************
	* timestamp generates a text representation of a Date
	* 
	* @param date Date to be rendered into text
	**************************************************************************************/
	private String timestamp(Date date)
	{
		// A new formatter on each call avoids sharing one SimpleDateFormat, which is not safe for
		// concurrent use.
		SimpleDateFormat time = null;
		
		// Set up the time format
		time = new SimpleDateFormat(TIME_FORMAT);
		// A missing date renders as NO_TIME instead of being passed to format.
		if (date == null)
			return(NO_TIME);
		// The pattern gives a 12-hour clock with an AM/PM marker and a zone name, in the default
		// locale and time zone.
		return(time.format(date));
	}

}
