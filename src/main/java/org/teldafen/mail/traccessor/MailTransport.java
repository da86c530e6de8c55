/*
 * Polls POP3 and IMAP mailboxes for a set of mail processors kept by id, and hands each new
 * message to the processor's URI as an asynchronous NetKernel sub-request. A PollThread started by
 * startTransport waits five seconds, reads the transport id from configuration, and loads saved
 * processors. It then loops on process(), which polls the due mailboxes and returns how long to
 * sleep. fetchMail reads the same mailboxes synchronously and returns the first message as a
 * multipart response instead. Register, remove, start and stop all change the processor map under
 * its own lock and then save the whole configuration again through active:mailprocConfig-store.
 */
package org.teldafen.mail.traccessor;

import com.ten60.netkernel.urii.IURAspect;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.util.NetKernelException;
import com.ten60.netkernel.util.SysLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import org.teldafen.mail.representation.IAspectMailProcessor;
import org.teldafen.mail.representation.MessageBodyPartAspect;
import org.teldafen.mail.representation.MessageHeaderAspect;
import org.teldafen.netkernel.layer1.meta.DependencyMeta;
import org.teldafen.netkernel.layer1.nkf.INKFAsyncRequestHandle;
import org.teldafen.netkernel.layer1.nkf.INKFAsyncRequestListener;
import org.teldafen.netkernel.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.netkernel.layer1.nkf.INKFRequest;
import org.teldafen.netkernel.layer1.nkf.INKFResponse;
import org.teldafen.netkernel.layer1.nkf.NKFException;
import org.teldafen.netkernel.layer1.nkf.impl.NKFTransportImpl;
import org.teldafen.netkernel.layer1.representation.MonoRepresentationImpl;
import org.teldafen.netkernel.layer1.representation.MultiPartAspect;
import org.teldafen.netkernel.layer1.representation.VoidAspect;
import org.teldafen.netkernel.xml.representation.DOMXDAAspect;
import org.teldafen.netkernel.xml.representation.IXAspect;
import org.teldafen.netkernel.xml.util.XMLUtils;
import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;
import org.teldafen.netkernel.xml.xda.XDOIncompatibilityException;
import org.teldafen.netkernel.xml.xda.XPathLocationException;

/**
 * Acts as both the transport and the listener for its own async processing requests, because
 * issueProcessingRequest registers this instance on each request handle.
 */
public class MailTransport extends NKFTransportImpl implements IMailTransport, INKFAsyncRequestListener {
	
	/**
	 * Maps each processor id to its MailProcessor. The map is also the lock object, and every
	 * read, iteration and change in this class happens inside synchronized(mProcessors).
	 */
	private HashMap mProcessors = new HashMap(); //<String,MailProcessor>
	private PollThread mWorker;
	
	/**
	 * Set to true when the transport starts. It is cleared by stopTransport, and also by
	 * PollThread when the configuration cannot be read.
	 */
	private boolean mIsStarted;

	/**
	 * Stays null until registerID runs on the poll thread, about five seconds after start, so any
	 * description or status built before then shows null as the id.
	 */
	private String mID;
	
	public String getDescription() {
		return "MailTransport " + mID + " : processes POP3, IMAP mailboxes";
	}
	
	// Start the thread that polls the mail store
    protected void startTransport() throws Exception {
    	mIsStarted = true;
    	mWorker = new PollThread(this);
    	mWorker.start();
    }

    // Shutdown the worker thread and clear out the mail processors
    protected void stopTransport() throws Exception {
    	mIsStarted =false;
    	// The shutdown flag plus the interrupt lets a poll thread asleep for a long interval exit
    	// promptly.
    	mWorker.shutdown();
    	synchronized( mProcessors ) {
    		mProcessors.clear();
    	}
    	// After this, getMailTransport with this id returns null, so processors can no longer find
    	// this transport.
    	mInstances.remove( mID );
    }
   
    // Id of the mail transport
    private void registerID() throws NetKernelException {
    	INKFConvenienceHelper context = getContext();
        // The configuration must contain /mailTransportConfig/id, or startup fails.
        IXAspect xa = (IXAspect)context.sourceAspect("ffcpl:/etc/MailTransportConfig.xml", IXAspect.class);
        IXDAReadOnly xda = xa.getXDA();
        try {
            if(xda.isTrue("/mailTransportConfig/id")) {
                mID = xda.getText("/mailTransportConfig/id", true);

                // Publishes this instance in the static map shared by all transports. A second
                // transport with the same id replaces the first entry.
                mInstances.put(mID, this);
            }
            else {
                // PollThread catches this NetKernelException, logs it and marks the transport as
                // not started.
                throw new NetKernelException("Invalid MailTransportConfig", "Must provide 'id' tag in module: " +  getContext().getKernelHelper().getOwningModule().getURI().toString(), null);
            }
        } catch (XPathLocationException e) {
            NetKernelException nke = new NetKernelException("Invalid MailTransportConfig");
            nke.addCause(e);
            throw nke;
        }
    }
    
    // Get a mail transport instance.  Mailprocessors can use this to line themselves up with the transport
    public static IMailTransport getMailTransport(String aId) {
    	// Returns null for an unknown id, or for a transport whose poll thread has not yet
    	// registered its id.
    	return (IMailTransport)mInstances.get(aId);
    }
    
    // Get status info about a mail processor in the transport
    private String getStatus(String id, MailProcessor mp ) {
    	// Builds a status element by string concatenation, with the processor's serialized
    	// configuration nested at the end.
    	StringBuffer sb = new StringBuffer();
    	sb.append("<mailProcessorStatus><id>" + id + "</id>");
    	String active = mp.isActive() ? "true" : "false";
    	sb.append("<active>" + active + "</active>");
    	sb.append("<processed>" + mp.getProcessed() + "</processed>");
    	sb.append("<hostTransport>" + mID + "</hostTransport>");
    	sb.append("<rejected>" + mp.getRejected() + "</rejected>");
        // now get the serialisation of the mail processor
        // configuration
        DOMXDA xda = mp.serialize( id );
        sb.append(xda.toString());

    	sb.append("</mailProcessorStatus>");
    	return sb.toString();
    }
    	
    
    // Process polls any active mail accounts
    protected long process() {
    
        // Ids of the mailboxes that need polling
        ArrayList toPoll = new ArrayList();
        
        // Due ids are only collected under the lock, and the mailboxes are read after it is
        // released, so register, start and status calls do not wait on network I/O.
        synchronized( mProcessors) {

        // check if we need to process any mail		
	        Iterator it = mProcessors.keySet().iterator();
	        while(it.hasNext()) {
	        	String id = (String)it.next();
	        	MailProcessor mp = (MailProcessor)mProcessors.get(id);
	        	// Inactive processors are never polled here; they are only marked with setPolled.
	        	if( mp.isActive() && mp.needsPoll())
	        	 toPoll.add(id);
	        	else if( !mp.isActive() )
	        	 mp.setPolled();
		}
        }
        
        // now process the mailboxes that need it
        Iterator it = toPoll.iterator();
        while(it.hasNext()) {
        	String id = (String)it.next();
        	// A processor removed between the two passes is looked up again as null and skipped.
        	processMailbox( id );
        }
        
        long nextpoll = 0;
        
        synchronized( mProcessors ) {
            // Now get the earliest date for the mboxes...
            if(mProcessors.size()==0) {
                // With no processors, the thread wakes again in ten seconds to pick up new
                // registrations.
                nextpoll = System.currentTimeMillis() + 10000;
            }
            else {
                Iterator it2 = mProcessors.keySet().iterator();
                // Takes the smallest nextPoll over all processors, inactive ones included. For
                // example, values of now+30000 and now+5000 give a sleep of 5000.
                nextpoll = ((MailProcessor)mProcessors.get(it2.next())).nextPoll();
                while( it2.hasNext() ) {
                    long n = ((MailProcessor)mProcessors.get(it2.next())).nextPoll();
                    if( n < nextpoll ) nextpoll = n;
                }
            }
        }
        long sleeptime = nextpoll - System.currentTimeMillis();
        // An overdue mailbox gives a negative value, which is clamped to 0. The loop then sleeps 0
        // ms and calls process() again at once.
        if( sleeptime < 0 ) sleeptime = 0;
    	return sleeptime;
    }

    // Process an individual mailbox
    private void processMailbox( String id )  {
        MailProcessor mp = null;
        synchronized( mProcessors ) {
            mp = (MailProcessor)mProcessors.get( id );
        }
        if( mp != null ) {
	        try {  
	
	    	    if(SysLogger.shouldLog(0, this)) {
	    	    	SysLogger.log(0, this, "MailTransport Processing Mailbox " + id );
	        		}
	    		// Poll mode: every message is dispatched asynchronously, and there is no request
	    		// context.
	    		processMailboxInner(id, true, mp, null);
	    		// A successful poll restores the processor's retry budget.
	    		mp.resetRetries();
	
	        } catch(Exception e) {
	            // Each failure uses up one retry, and a failure that arrives once the count is 0
	            // stops the processor. With a budget of 2, the third failure in a row stops it.
	            if( mp.getRetries() == 0 ) {
	            	mp.stop();
	
	            	SysLogger.log(2, this, "MailProcessor " + id + " stopped after repeated errors" );
	            	}
	            else { 
	            	mp.decrementRetries();
	                if(SysLogger.shouldLog(2, this))
	                	SysLogger.log(2, this, "Error Processing Mailbox " + id + " Error: " + e.getMessage() );
	            	}
	    		if(SysLogger.shouldLog(0, this))
	    			e.printStackTrace();
	        } finally {
	            // Runs after success and failure alike, so a failing mailbox is not polled again
	            // at once.
	            mp.setPolled();
	        }
        }
    }
    
    /**
     * Synchronous read for a request: looks only at the first message, and returns null unless
     * that message is unseen and passes the filter.
     */
    public INKFResponse fetchMail(String id, MailProcessor mp, INKFConvenienceHelper context) throws NetKernelException, MessagingException {
    	return processMailboxInner(id, false, mp, context);
    }
    
    private INKFResponse processMailboxInner(String id, boolean transport, MailProcessor mp, INKFConvenienceHelper context) throws NetKernelException, MessagingException  {

        // JavaMail is run with this module's class loader as the context loader, so it can find
        // its providers; the caller's loader is restored in the outer finally.
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        
        IAspectMailProcessor mpa = mp.getAspect();
        
        try {
		INKFResponse result = null;
		
    	Properties p = new Properties();
    	// Type 1 selects pop3 and type 2 selects imap; any other value leaves the protocol unset.
    	if(mpa.getMailboxType()==1 )
    		p.setProperty("mail.store.protocol", "pop3" );
    	if(mpa.getMailboxType()==2 )
    		p.setProperty("mail.store.protocol", "imap" );
    	Session s = Session.getInstance( p );
    	
    	Store store = null;
    	try {
    		// When no provider exists, fetchMail throws. A poll only logs and keeps store null, so
    		// the method returns null and processMailbox counts the poll as a success.
    		store = s.getStore( p.getProperty("mail.store.protocol") );
    	} catch(NoSuchProviderException nspe) {
    		String error = "No provider for mail store protocol " + p.getProperty("mail.store.protocol") + " for mail processor " + id;
    		if( ! transport ) {
                NetKernelException nke = new NetKernelException("Mail Error", error, null);
                nke.addCause(nspe);
                throw nke;
    		}
			SysLogger.log(2, this, error );
    	}
    	
    	if( store != null ) {
	    	try {
		    	// Port -1 makes JavaMail use the protocol's default port.
		    	store.connect( mpa.getMailHost(), -1, mpa.getUsername(), mpa.getPassword() );
		    	Folder f = store.getFolder(  mpa.getMailFolder() );
		    	// The folder is opened read-write because the loop below sets SEEN and DELETED
		    	// flags.
		    	f.open(Folder.READ_WRITE);
		    	Message[] messages = f.getMessages();
		    	int process = messages.length;
		    	// fetchMail handles at most one message: 0 messages gives 0, and 7 gives 1.
		    	if(!transport) process = Math.min(1, messages.length);
		    	
		    	for(int i=0; i<process; i++ ) {
		    		// Filtered messages and messages previously seen are ignored
		    		if( !messages[i].getFlags().contains(Flags.Flag.SEEN) && ( mpa.getFilter()==null || mpa.getFilter().filterMessage(messages[i])) ) {
	    				// request the representation
		    			if(transport) {
			    			try {
			    				// We issue an anonymous request and modify the message Flags
				    			if(SysLogger.shouldLog(0, this)) {
				    				SysLogger.log(0, this, "MailTransport processing message on " + id );
				    			}
				    			// The request runs asynchronously; its result or error arrives
				    			// later at receiveRepresentation or receiveException.
				    			issueProcessingRequest(mpa, messages[i]);
				    			// The count goes up when the request is issued, not when the
				    			// processor finishes with it.
				    			mp.incrementProcess();
			    			}
			    			catch(IOException e) {
			    				// An IOException only skips this message's dispatch; the flagging
			    				// below still marks it as seen, and deleted unless shouldLeave.
			    				String error = "Error processing mailbox +" + id + " on host " + mpa.getMailHost() + " " + e.getMessage();
								SysLogger.log(2, this, error);
			    			}
		    			}
		    			else {
			    			try {
			    				// This is the only place result is assigned, so fetchMail returns
			    				// a response only for an unseen first message that passes the
			    				// filter.
			    				result = createResponse(context, messages[i]);
			    			}
			    			catch(IOException e) {
			    				String error = "Error processing mailbox " + id + " on host " + mpa.getMailHost() + " " + e.getMessage();
			    		        NetKernelException nke = new NetKernelException("Mail Error", error, null);
			    		        nke.addCause(e);
			    		        throw nke;
			    			}
		    			}
	
		    			// mark the message as read / deleted (or not)
		    			if( !mpa.shouldLeave() ) {
		    				messages[i].setFlag(Flags.Flag.DELETED, true );
		    				messages[i].setFlag(Flags.Flag.SEEN, true );
		    				}
		    			else {
		    				messages[i].setFlag(Flags.Flag.SEEN, true );
		    			}
		    		} 
		    		else if( !transport || !messages[i].getFlags().contains(Flags.Flag.SEEN) || !mpa.shouldLeave() && mpa.deleteFiltered() ) {
	    				// Mark, and delete unless preserveFiltered, messages that are filtered out or
	    				// already seen; a poll passes over seen ones where processed or filtered mail is kept
		    			messages[i].setFlag(Flags.Flag.DELETED, mpa.deleteFiltered() );
		    			messages[i].setFlag(Flags.Flag.SEEN, true );
		    			// Every message handled in this branch counts as rejected, including
		    			// already-seen messages that were not filtered.
		    			mp.incrementRejected();
		    			if(SysLogger.shouldLog(1,this)) {
		    				SysLogger.log(1, this, "Deleting filtered message: " + messages[i].getSubject());
		    			} 	    			
	    			}
		    	}
		    	
				try {
		    		// Removes the messages flagged DELETED above. A failure here is tolerated
		    		// because close(true) expunges as well.
		    		f.expunge();
				} catch(MessagingException e) {
					// Expunge failures are ignored, close(true) expunges as well
				}
				
		    	f.close(true);
		    	store.close();
	    	} catch( MessagingException me ) {
	    		String error = "Error processing mailbox " + id + " on host " + mpa.getMailHost() + " " + me.getMessage();
	    		if( transport ) {
			    	SysLogger.log(2, this, error );
	    			// In poll mode the original exception is rethrown so processMailbox spends a
	    			// retry; fetchMail wraps it in a NetKernelException instead.
	    			throw me;
	    		}
	            NetKernelException nke = new NetKernelException("Mail Error", error, null);
	            nke.addCause(me);
	            throw nke;
	    	} finally {
	    		// An error above skips the closes, so the connection to the mail server is closed here
	    		if( store.isConnected() ) store.close();
	    	}
    	}
        return result;
        } finally {
            // Restores the caller's loader on every exit path, including exceptions.
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
    }

    /**
     * Builds a sub-request to the processor's URI with a "header" argument and body arguments,
     * plus attachment arguments for multipart mail, and issues it asynchronously.
     */
    private void issueProcessingRequest(IAspectMailProcessor mpa, Message message) throws MessagingException, IOException, NKFException {
    	// Issue an asynchronous processing request

    	INKFConvenienceHelper context = getContext();
    	INKFRequest req = context.createSubRequest();
    	req.setURI(mpa.getProcessURI());

    	// Add the header
    	MessageHeaderAspect mha = new MessageHeaderAspect( message );
    	req.addArgument("header", mha);
    	    	
    	
    	// Add the body (and any attachments) to the request
    	String type = message.getContentType();
    	// With DOTALL, any content type containing "multipart/" matches, including folded header
    	// values.
    	if( mMultipartPattern.matcher(type).matches()) {
			Multipart mp = (Multipart)message.getContent();
			// Part 0 is the body. If it is itself multipart, its parts become body0, body1 and so
			// on. For example, mixed[alternative(text, html), pdf] gives body0, body1 and
			// attachment1.
			BodyPart bp = mp.getBodyPart(0);
			if( mMultipartPattern.matcher(bp.getContentType()).matches()) {
				Multipart mp2 = (Multipart)bp.getContent();
				for(int i=0; i<mp2.getCount(); i++) {
					// we add potentially multiple alternative formats
					bp = mp2.getBodyPart(i);
					String name = "body" + i;
					MessageBodyPartAspect mbpa = new MessageBodyPartAspect(bp, name);
					req.addArgument(name,  mbpa);
				}	
			}
			else {
				MessageBodyPartAspect mbpa = new MessageBodyPartAspect(bp, "body");
				req.addArgument("body", mbpa);
			}
			// now add attachments
			for(int i=1; i<mp.getCount(); i++) {
				bp = mp.getBodyPart(i);
				String name = "attachment" + i;
				MessageBodyPartAspect mbpa = new MessageBodyPartAspect(bp, name);
				req.addArgument(name, mbpa);
			}
    	} else {
    		// Drops parameters, so "text/plain; charset=UTF-8" becomes "text/plain".
    		String mimetype = getMimeType(message.getContentType());
    		IURAspect mbpa = null;
    		// A non-multipart message's text content is passed as a String, other content as the
    		// decoded bytes. Null content becomes a VoidAspect so the "body" argument is always present.
    		Object content = message.getContent();
    		if(content!=null) {
    			mbpa = content instanceof String ? new MessageBodyPartAspect((String)content, mimetype, "body") : new MessageBodyPartAspect(message, "body");
    		} else mbpa = new VoidAspect();
    		req.addArgument("body", mbpa);
    	}

    	INKFAsyncRequestHandle handle = context.issueAsyncSubRequest(req);
    	// The listener is attached after issuing, so results are delivered to this transport's
    	// receive methods.
    	handle.setListener(this);
    }
    
	public void receiveException(NKFException aException,
			INKFRequest aRequest, INKFConvenienceHelper context)
			throws Exception {
            // Failed processing requests are only logged; the message has already been flagged in
            // the mailbox.
            String error = "Exception received for request " + aRequest.toString() + " Error: " + aException.getMessage();
			SysLogger.log(2, this, error );
    }

	/* Results of the processing requests are ignored.
	 */
	public void receiveRepresentation(IURRepresentation aRepresentation,
			INKFRequest aRequest, INKFConvenienceHelper context)
			throws Exception {
	}

	// Try and jam the message into an IURRepresentation
	private INKFResponse createResponse(INKFConvenienceHelper context, Message message) throws MessagingException, IOException {
    	// Collects named representations: "header" as text/xml, "body" (or a nested multipart for
    	// alternatives), and attachmentN entries, laid out like issueProcessingRequest's
    	// arguments.
    	HashMap list = new HashMap();
    	MessageHeaderAspect mha = new MessageHeaderAspect( message );
    	addRepToMap(list, "header", mha, "text/xml");
		String type = message.getContentType();
       	if( mMultipartPattern.matcher(type).matches()) {
			Multipart mp = (Multipart)message.getContent();
			BodyPart bp = mp.getBodyPart(0);
			if( mMultipartPattern.matcher(bp.getContentType()).matches()) {
				HashMap list2 = new HashMap();
				Multipart mp2 = (Multipart)bp.getContent();
				for(int i=0; i<mp2.getCount(); i++) {
					// we add potentially multiple alternative formats
					bp = mp2.getBodyPart(i);
					String partname = "body" + i;
					MessageBodyPartAspect mbpa = new MessageBodyPartAspect(bp, partname);
					addRepToMap(list2, partname, mbpa, getMimeType(bp.getContentType()));
				}
				// The nested map is labelled multipart/alternative whatever subtype the inner part
				// declares.
				addRepToMap(list, "body", new MultiPartAspect(list2), "multipart/alternative");
			}
			else {
				MessageBodyPartAspect mbpa = new MessageBodyPartAspect(bp, "body");
				addRepToMap(list, "body", mbpa, getMimeType(bp.getContentType()));
			}
			// now add attachments
			for(int i=1; i<mp.getCount(); i++) {
				bp = mp.getBodyPart(i);
				String partname = "attachment" + i;
				MessageBodyPartAspect mbpa = new MessageBodyPartAspect(bp, partname);
				addRepToMap(list, partname, mbpa, getMimeType(bp.getContentType()));
			}
    	} else {
    		String mimetype = getMimeType(message.getContentType());
			Object content = message.getContent();
			// Unlike issueProcessingRequest there is no null check here, so null content falls
			// into the non-String branch and wraps the whole message.
			MessageBodyPartAspect mbpa = content instanceof String ? new MessageBodyPartAspect((String)content, mimetype, "body") : new MessageBodyPartAspect(message, "body");
			addRepToMap(list, "body", mbpa, mimetype);
    	}
		// The whole message is returned as an intermediate multipart representation
		DependencyMeta m = new DependencyMeta( "multipart/mixed", 4, 4 );
		// Each part and the outer multipart are built with the same intermediate DependencyMeta
		// settings as addRepToMap.
		m.setIntermediate(true);
		MonoRepresentationImpl rep = new MonoRepresentationImpl(m, new MultiPartAspect( list ));
		
    	INKFResponse resp = context.createResponseFrom(rep);
    	resp.setExpired();
    	return resp;
	}
	
	/**
	 * Wraps an aspect in an intermediate representation with the given MIME type, stored under its
	 * name.
	 */
	private void addRepToMap(Map map, String name, IURAspect aspect, String mimetype) {
		DependencyMeta m = new DependencyMeta( mimetype, 4, 4);
		m.setIntermediate(true);
		MonoRepresentationImpl rep = new MonoRepresentationImpl(m, aspect);
		map.put(name, rep );		
	}
		
	/**
	 * Both groups must cover the whole string. "text/html; charset=UTF-8" gives "text/html",
	 * "text/html" matches via \Z, and input with no slash or with line breaks is returned
	 * unchanged.
	 */
	private String getMimeType(String aContentType ) {
		String result = aContentType;
		Matcher m = mMimeTypePattern.matcher(aContentType);
		if( m.matches() )
			result = m.group(1);
		return result;
	}


	/**
	 * A static nested class, so it reaches the transport only through owner, including writing
	 * owner.mIsStarted.
	 */
	static class PollThread extends Thread {
		private final MailTransport owner;
    	/**
    	 * Volatile so that shutdown, called from the transport's stopping thread, is seen by the
    	 * loop.
    	 */
    	private volatile boolean mRunning = true;
    
    	public PollThread(MailTransport owner) {
    		super("MailTransportPollThread");
    		this.owner = owner;
    		}
		
		protected void shutdown() {
			mRunning = false;
			interrupt();
		}
    
		public void run() {
			// Wait a little before the first run
			try {
				// A shutdown during the startup delay ends the thread before the id is registered.
				sleep(5000);
				}
			catch(InterruptedException t) {
				// Do nothing;
			}
			// A shutdown during the startup delay ends the thread before it registers or loads
			// anything.
			if( !mRunning ) return;
			try 
				{
					// register the transport ID
					owner.registerID();
					// load the defaults from the configuration
					owner.loadPersistentConfig(); 
					while( mRunning ) {
						try {
							// process() both polls and computes the wait, so the first poll runs
							// right after the configuration is loaded.
							long n = owner.process();
				    	    	if(SysLogger.shouldLog(0, this)) {
				    	    		SysLogger.log(0, this , "MailProcessor Sleeping for " + n);
				    	    		}
							// An interrupt from shutdown ends the sleep early, and the loop then
							// sees mRunning false.
							sleep(n);
							}
						catch(InterruptedException e) {
							// we can safely ignore an interrupted Exception here
						}
					}
			}
			catch(NetKernelException nke) {
				// Stop the transport if there is a config problem at startup time
				SysLogger.log(2, this , "Problem reading configuration - MailTransport not started" );
				// The exception detail goes to standard error; only a summary line goes to the
				// system log.
				System.err.println(nke.toString());
				owner.mIsStarted = false;
			}
    	}
		
	}
	
	
	
	/**
	 * Issues a load request and ignores its result; an NKFException means no saved configuration,
	 * and the transport starts with whatever processors exist.
	 */
	private void loadPersistentConfig() {
    	try {
        	INKFConvenienceHelper context = getContext();
        	INKFRequest req = context.createSubRequest();
        	req.setURI("active:mailprocConfig-load");
        	context.issueSubRequest(req);
    	} catch(NKFException e) {
    		// There is no config
    	}
	}
	
	/**
	 * Callers such as registerMailProcessor already hold the mProcessors lock. Java monitors are
	 * re-entrant, so locking it again here does not deadlock.
	 */
	public void storePersistentConfig(INKFConvenienceHelper context) {
		DOMXDA master = null;
    	synchronized( mProcessors ) {
          	Iterator it = mProcessors.keySet().iterator();
        	// construct an XDA here
        	master = new DOMXDA(XMLUtils.newDocument());
        	try {
	        	master.appendPath("/","/mailTransportConfig",null);
	        	// The id is written first so the saved document has the same id element that
	        	// registerID expects.
	        	master.appendPath("/mailTransportConfig","id", mID );
	        	while( it.hasNext() ) {
	        		String id = (String)it.next();
	        		MailProcessor mp = (MailProcessor)mProcessors.get(id);
	        		DOMXDA xda = mp.serialize( id );
	        		master.append(xda,"/", "/mailTransportConfig");
	        	}
        	} catch(XPathLocationException e) {
        		// ignored
        	} catch(XDOIncompatibilityException e) {
        		// ignored
			} catch(Exception e) {
				e.printStackTrace();
			}
    	}
    	// When called from the register, remove, start or stop methods, the store request below
    	// runs while the caller still holds the map lock.
    	DOMXDAAspect aspect = new DOMXDAAspect(master);
    	try {
        	INKFRequest req = context.createSubRequest();
        	req.setURI("active:mailprocConfig-store");
        	req.addArgument("config", aspect);
        	context.issueSubRequest(req);
    	} catch(NKFException e) {
	    	SysLogger.log(2, this, "Problem persisting MailTransportConfig.xml");
	    	e.printStackTrace();
    	}		
	}
	

	public boolean isStarted() {
		return mIsStarted;
	}
	
	public void registerMailProcessor(String id, MailProcessor mp, INKFConvenienceHelper context) throws NetKernelException {
    	synchronized( mProcessors ) {
    		// A duplicate id is rejected before any change, so nothing is saved again.
    		if( mProcessors.get(id) != null ) throw new NetKernelException("MailTransport Error", "Mail processor " + id + " already exists", null );
    		mProcessors.put( id, mp);
    		storePersistentConfig(context);
    	}
	}

	public void removeMailProcessor(String id, INKFConvenienceHelper context) throws NetKernelException {
    	synchronized( mProcessors ) {
    		if( mProcessors.get(id) == null ) throw new NetKernelException("MailTransport Error", "Mail processor " + id + " does not exist", null );
    		mProcessors.remove(id);
    		storePersistentConfig(context);
    	}
	}

	public void startMailProcessor(String id, INKFConvenienceHelper context) throws NetKernelException {
    	synchronized( mProcessors ) {
    		MailProcessor mp =(MailProcessor)mProcessors.get(id);
    		if( mp == null ) throw new NetKernelException("MailTransport Error", "Mail processor " + id + " does not exist", null );
    		// The state change is saved at once through storePersistentConfig, while still under
    		// the lock.
    		mp.start();
    		storePersistentConfig(context);
    	}
	}

	public void stopMailProcessor(String id, INKFConvenienceHelper context) throws NetKernelException {
    	synchronized( mProcessors ) {
    		MailProcessor mp =(MailProcessor)mProcessors.get(id);
    		if( mp == null ) throw new NetKernelException("MailTransport Error", "Mail processor " + id + " does not exist", null );
    		mp.stop();
    		storePersistentConfig(context);
    	}
	}

	public String getMailProcessorStatus(String id) throws NetKernelException {
    	synchronized( mProcessors ) {
    		MailProcessor mp =(MailProcessor)mProcessors.get(id);
 		   if( mp == null ) throw new NetKernelException("MailTransport Error", "Mail processor " + id + " does not exist", null );
    		// The processor is read and serialized under the lock, so a concurrent remove cannot
    		// take it away in between.
    		return getStatus(id, mp);
    	}
	}
				
	public String getTransportStatus() {
    	synchronized( mProcessors ) {
		   	// Concatenates one status element per processor inside a MailTransportStatus element,
		   	// in the map's iteration order.
		   	Iterator it = mProcessors.keySet().iterator();
	    	StringBuffer sb = new StringBuffer();
	    	sb.append("<MailTransportStatus>");
	    	sb.append("<id>" + mID + "</id>");
	    	while( it.hasNext() ) {
	    		String id = (String)it.next(); 
	    		MailProcessor mp = (MailProcessor)mProcessors.get(id);
	    		sb.append(getStatus(id, mp));
	    	}
	    	sb.append("</MailTransportStatus>");
	    	return sb.toString();
	   	}
	}
	
	/**
	 * The first group takes the shortest text around the first slash, and the second group takes
	 * either a ";" and the rest, or the end of input.
	 */
	private static Pattern mMimeTypePattern = Pattern.compile("(.*?/.*?)(;.*?|\\Z)");
	private static Pattern mMultipartPattern = Pattern.compile(".*?multipart/.*",Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Shared by every transport in the JVM and made synchronized because the poll threads and
	 * callers of getMailTransport use it concurrently.
	 */
	private static Map mInstances = Collections.synchronizedMap(new HashMap());
	
    


	}
