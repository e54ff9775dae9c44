/*
 * Sends one request to the redirect server per public call and returns the typed reply. Each send
 * method builds its request with the stored oemId first, then creates a default codec and, through
 * ConnectorFactory, a connector from the stored address, proxy, credentials and NTLM settings. It
 * logs the request, calls process and casts the reply to the expected response type. A
 * RedirectException is handed to throwServerError, which picks an exception class by server error
 * code through decodeServerError and HandlerRegistry and throws an instance of it; any other
 * failure becomes a ClientException. The fields are read again on every call, so setOemId affects
 * only requests built after it.
 */
package qnext.redirect.core.client;

import qnext.redirect.core.client.http.ServerErrorException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import qnext.xml.redirect.ActionHandler;
import qnext.xml.redirect.BaseRedirectException;
import qnext.xml.redirect.core.Request;
import qnext.a.a.b.e.EntryTarget;
import qnext.a.a.b.e.UserTo;
import qnext.a.a.b.request.CreateAccountRequest;
import qnext.a.a.b.request.CrcBlockRequest;
import qnext.a.a.b.request.GetProxiesRequest;
import qnext.a.a.b.request.GetUserNamesRequest;
import qnext.a.a.b.request.GetUserValuesRequest;
import qnext.a.a.b.request.GetWebmailContactsRequest;
import qnext.a.a.b.request.LocateResourceRequest;
import qnext.a.a.b.request.LoginAccountRequest;
import qnext.a.a.b.request.LogoutAccountRequest;
import qnext.a.a.b.request.ProxySetRequest;
import qnext.a.a.b.request.ProxyTestRequest;
import qnext.a.a.b.request.RegisterResourceRequest;
import qnext.a.a.b.request.SearchResourceRequest;
import qnext.a.a.b.request.SearchUsersRequest;
import qnext.a.a.b.request.SendFeedbackRequest;
import qnext.a.a.b.request.SendStockMessageRequest;
import qnext.a.a.b.request.SetUserDetailsRequest;
import qnext.a.a.b.request.SetUserValuesRequest;
import qnext.a.a.b.request.UnregisterResourceRequest;
import qnext.a.a.b.request.UrlListRequest;
import qnext.a.a.b.request.UserRedirectRequest;
import qnext.a.a.b.request.UserValidateRequest;
import qnext.a.a.b.request.VersionListRequest;
import qnext.a.a.b.request.WebSessionValidateRequest;
import qnext.protocol.response.CreateAccountResponse;
import qnext.protocol.response.CrcBlockResponse;
import qnext.protocol.response.GetProxiesResponse;
import qnext.protocol.response.GetUserNamesResponse;
import qnext.protocol.response.GetUserValuesResponse;
import qnext.protocol.response.GetWebmailContactsResponse;
import qnext.protocol.response.LocateResourceResponse;
import qnext.protocol.response.LoginAccountResponse;
import qnext.protocol.response.LogoutAccountResponse;
import qnext.protocol.response.ProxySetResponse;
import qnext.protocol.response.ProxyTestResponse;
import qnext.protocol.response.RegisterResourceResponse;
import qnext.protocol.response.SearchResourceResponse;
import qnext.protocol.response.SearchUsersResponse;
import qnext.protocol.response.SendFeedbackResponse;
import qnext.protocol.response.SendStockMessageResponse;
import qnext.protocol.response.SetUserDetailsResponse;
import qnext.protocol.response.SetUserValuesResponse;
import qnext.protocol.response.UnregisterResourceResponse;
import qnext.protocol.response.UrlListResponse;
import qnext.protocol.response.UserRedirectResponse;
import qnext.protocol.response.UserValidateResponse;
import qnext.protocol.response.VersionListResponse;
import qnext.protocol.response.WebSessionValidateResponse;
import qnext.xml.message.CodecFactory;
import qnext.xml.message.CodecListener;

/**
 * This class sends requests to the redirect server. Each public method
 * sends the relevant message and waits for the response. The response is
 * returned as a result of the call.
 */
public class RedirectClient
{
    /**
     * Printed in the verbose banner and in sendProxyTestRequest's trace only; every send method
     * gets its codec from CodecFactory.createDefaultCodec without reading this field.
     */
    String defaultFormatName = "XML_DOM";
    /**
     * Handed to ConnectorFactory.createConnector on every call; "HTTPSOCKET" selects a
     * WebSocketClientConnector, "HTTP" would select an HttpConnector, and any other value makes
     * each send method fail through its catch clauses.
     */
    String defaultConnectorName = "HTTPSOCKET";
    /**
     * Placed, boxed, as the first argument of every request and read when each request is built,
     * so a value set through setOemId applies from the next call on.
     */
    int oemId;
    boolean verbose;
    /**
     * Target address for every connector; assigned once in the constructor and, unlike oemId, not
     * changeable afterwards.
     */
    private URL address;
    /**
     * The proxy, the credentials and the two NTLM values below are forwarded unchanged to
     * ConnectorFactory on each call; of these the HTTP connector uses only the proxy.
     */
    Proxy proxy;
    PasswordAuthentication passwordAuthentication;
    String ntlmDomain;
    String ntlmHost;
    
    /**
     * Only stores the settings; no connection is opened here, since each send method creates its
     * own connector. The parameters come as ntlmHost then ntlmDomain, the same order
     * createConnector takes.
     */
    public RedirectClient (URL address, int oemId, boolean verbose, Proxy proxy, PasswordAuthentication passwordAuthentication,
                           String ntlmHost, String ntlmDomain)
    {
        this.address = address;
        this.oemId = oemId;
        this.verbose = verbose;
        this.proxy = proxy;
        this.passwordAuthentication = passwordAuthentication;
        this.ntlmDomain = ntlmDomain;
        this.ntlmHost = ntlmHost;
        
        // The banner shows the field defaults as they stand when the constructor runs, including
        // the connector name every later call will use.
        if (this.verbose)
        {
            System.out.println ("creating redirect client");
            System.out.println ("========================");
            System.out.println ("defaultFormatName : " + defaultFormatName);
            System.out.println ("defaultConnectorName : " + defaultConnectorName);
            System.out.println ("address : " + address);
            System.out.println ("oemId : " + oemId);
            System.out.println ("proxy : " + proxy);
            System.out.println ("passwordAuthentication : " + passwordAuthentication);
            System.out.println ("ntlmDomain : " + ntlmDomain);
            System.out.println ("ntlmHost : " + ntlmHost);
            System.out.println ("========================");
        }
        
    }
    
    /**
     * Despite its name it logs requests too: every send method calls it once with the outgoing
     * request and once with the reply. It prints the class name and toString only in verbose mode,
     * and is synchronized so prints from threads sharing this client run one at a time.
     */
    protected synchronized void logResponse (Request response)
    {
        if (verbose)
        {
            String responseString = response.toString();
            String className = response.getClass().getName();
            
            System.out.println (className + " : " + responseString);
        }
    }

    /**
     * Prints only the error message of the exception, and only in verbose mode.
     */
    protected synchronized void logRedirectException (RedirectException e)
    {
        if (verbose)
        {
            System.out.println ("Throwing redirect exception : " +
                                e.getErrorMessage());
        }
    }

    public int getOemId()
    {
        return (oemId);
    }

    /**
     * Takes effect for requests built after this call; a request already built holds the boxed
     * value it was given.
     */
    public void setOemId (int oemId)
    {
        this.oemId = oemId;
    }

    /**
     * Extracts the server error information from a redirect exception and
     * determines the exception class to throw to the caller.
     */
    private ErrorDescriptor decodeServerError (RedirectException e)
    {
        /**
         * By default we report ServerErrorException errors. This is used as
         * a catch all when the server error cannot be decoded.
         */

        ErrorDescriptor errorDescriptor = new ErrorDescriptor ("error decoding server error",
                                                               -2,
                                                               ServerErrorException.class);
                                                               
        // Logged before the checks below, so an exception missing some of its parts still appears
        // in verbose output.
        logRedirectException (e);
                                                               
        /**
         * If any part of the exception is missing we return the default
         * descriptor.
         */
         
        if (e == null)
        {
            // With this default descriptor, throwServerError matches ServerErrorException.class
            // and throws a BaseRedirectException reading "error decoding server error"; the -2
            // code is not passed on.
            return (errorDescriptor);
        }

        // The exception, its server error, message and detail must all be present; the detail is
        // not read further here, yet a null detail still forces the default descriptor.
        if (e.getServerError() == null)
        {
            return (errorDescriptor);
        }

        if (e.getErrorMessage() == null)
        {
            return (errorDescriptor);
        }

        if (e.getErrorDetail() == null)
        {
            return (errorDescriptor);
        }
        
        /**
         * Extract the server error code from the wrapped exception.
         */
           
        int serverErrorCode = e.getServerError().getErrorCode();
        
        /**
         * Try and fetch a handler class registered for the error code.
         * Otherwise fall back to the generic ActionHandler class.
         */
         
        Class handlerClass = HandlerRegistry.getInstance().findHandlerClass (serverErrorCode);
        
        /**
         * If we retrieved a handler then we return it.
         */
        
        if (handlerClass != null)
        {
            // Example: server code 42 with a class registered for 42 yields a descriptor of
            // (message, 42, that class); the message comes from the RedirectException itself, not
            // from the server error object.
            return (new ErrorDescriptor (e.getErrorMessage(), serverErrorCode, handlerClass));
        }
        else
        {
            // With nothing registered for the code, ActionHandler itself is the class to
            // instantiate, so the caller still receives an ActionHandler, built with the code and
            // message when its public (int, String) constructor exists, or through its no-arg
            // constructor otherwise.
            return (new ErrorDescriptor (e.getErrorMessage(), serverErrorCode, ActionHandler.class));
        }
    }
    
    /**
     * This method instantiates an object of the desired exception class based
     * on the ErrorDescriptor and throws it. If it cannot find an (int, String)
     * constructor it falls back to the default constructor.
     */
     
    private void throwServerError (RedirectException e)
        throws ClientException, ActionHandler, BaseRedirectException
    {
        // decodeServerError returns a descriptor on every path, so no null check is needed before
        // the class comparisons below.
        ErrorDescriptor errorDescriptor = decodeServerError (e);
        
        /**
         * Exception classes known here are thrown directly.
         */
         
        if (errorDescriptor.getExceptionClass() == BaseRedirectException.class)
        {
            // The comparisons use == on Class objects, so only these exact classes take the direct
            // route; a subclass of any of them goes on to the reflective path below.
            throw (new BaseRedirectException (errorDescriptor.getMessage()));
        }
         
        if (errorDescriptor.getExceptionClass() == ServerErrorException.class)
        {
            // A ServerErrorException descriptor, which includes the default from
            // decodeServerError, is reported as a BaseRedirectException with just the message; the
            // error code is dropped.
            throw (new BaseRedirectException (errorDescriptor.getMessage()));
        }
         
        if (errorDescriptor.getExceptionClass() == ClientException.class)
        {
            // Likewise only the message travels into the ClientException; the server code is not
            // kept.
            throw (new ClientException (errorDescriptor.getMessage()));
        }
        
        /**
         * Now we use java reflection to create the correct type of service
         * exception.
         */
        
        try
        {
            /**
             * We are expecting two arguments on the constructor. An int and
             * a String.
             */
             
            Class[] argClasses = new Class[2];
            
            // Integer.TYPE is primitive int, so only a constructor declared (int, String) matches;
            // one declared (Integer, String) is not found and leads to the no-arg path.
            argClasses [0] = Integer.TYPE;
            argClasses [1] = String.class;
            
            Object[] args = new Object [2];

            // Constructor.newInstance unboxes this Integer to fit the int parameter; for code 42
            // and message "m" the call below amounts to constructing the handler class with (42,
            // "m").
            args [0] = ((Object)Integer.valueOf (errorDescriptor.getErrorCode()));
            args [1] = ((Object)errorDescriptor.getMessage());            
            
            Class _class = errorDescriptor.getExceptionClass();
            // getConstructor searches public constructors only and throws NoSuchMethodException
            // when the (int, String) form is absent, which sends control past this try to the
            // no-arg attempt.
            Constructor _constructor = _class.getConstructor (argClasses);
            
            /**
             * If we got here then we can use the throwable class constructor
             * to instantiate a object.
             */

            Object _object = _constructor.newInstance (args);
            
            /**
             * Now we can cast this to a throwable and throw it. A failed cast
             * is rethrown as a BaseRedirectException.
             */
            
            throw ((ActionHandler)_object);
        }
        catch (NoSuchMethodException e2)
        {
            /**
             * If we can't find a two argument constructor then we fall through
             * to the generic case.
             */
        }
        catch (ClassCastException e2)
        {
            // Raised when the registered class is not an ActionHandler; the ClassCastException is
            // kept as the cause.
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
        catch (InstantiationException e2)
        {
            // Raised when the class is abstract or otherwise cannot be instantiated.
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
        catch (IllegalAccessException e2)
        {
            // Raised when the constructor exists but is not accessible from this class.
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
        catch (SecurityException e2)
        {
            // getConstructor may throw SecurityException when a security manager denies the
            // lookup.
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
        catch (InvocationTargetException e2)
        {
            // Wraps an exception thrown inside the handler's own constructor; that original
            // exception is the cause of the InvocationTargetException kept here.
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
        
        /**
         * If we have got here then we instantiate the class using the
         * default constructor.
         */
          
        try
        {
            // Class.newInstance needs an accessible no-arg constructor; a class registered for
            // code 42 that has only such a constructor reaches the caller without the code or
            // message being set by this code.
            ActionHandler _at = (ActionHandler)errorDescriptor.getExceptionClass().newInstance();
            
            throw (_at);
        }    
        catch (ClassCastException e2)
        {
            // As in the first attempt, each reflective failure becomes a BaseRedirectException
            // holding the cause, so this method ends in a throw on every path.
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
        catch (InstantiationException e2)
        {
            // Raised for an abstract class, an interface, or a class with no no-arg constructor.
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
        catch (IllegalAccessException e2)
        {
            // The no-arg constructor exists but is not accessible here.
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
        catch (SecurityException e2)
        {
            throw (new BaseRedirectException ("exception rethrowing server exception", e2));   
        }
    }
    
    /**
     * This method sends a UrlListRequest to the redirect server and returns
     * the returned UrlListResponse.
     */
    public UrlListResponse sendRequest()
    	throws ClientException, ActionHandler, BaseRedirectException
    {
        // Every send method follows this same outline, so a change to the error handling here has
        // to be repeated in each of them.
        try
        {
            // The request carries only the oemId, boxed when the request is built.
            UrlListRequest request =
            	new UrlListRequest (
            		Integer.valueOf (oemId));
            	
            // A new codec and connector are built on every call from the current fields; this
            // class keeps no reference to either after the call.
            CodecListener codec = CodecFactory.createDefaultCodec();
            // An unknown defaultConnectorName makes this throw UnknownConnectorException, which
            // then reaches the catch clauses below.
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			// The outgoing request goes through logResponse as well, so verbose output shows
			// request and reply as a pair.
			logResponse (request);
			      
            // process is the only call here that talks to the server; a RedirectException from it
            // takes the first catch clause.
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            // The cast assumes the server answered with the matching response type; another type
            // raises ClassCastException, which the generic catch turns into a ClientException.
            return ((UrlListResponse)response);
        }
        catch (RedirectException e)
        {
            // throwServerError runs inside this catch block, so whatever it throws goes straight
            // to the caller and is not caught again by the catch (Exception) clause below.
            throwServerError (e);
            
            // throwServerError never returns normally, so this throw is not reached; it only gives
            // the block an ending that leaves no path without a return or throw.
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            // Any other failure, including connector creation and a failed response cast, becomes
            // a ClientException with the original as its cause.
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a VersionListRequest to the redirect server and returns
     * the returned VersionListResponse.
     */
    public VersionListResponse sendStringRequest (
    	String platform)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // Adds the caller's platform string after the oemId; the string is passed on as given,
            // null included.
            VersionListRequest request =
            	new VersionListRequest (
            		Integer.valueOf (oemId),
            		platform);
            	
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((VersionListResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a CrcBlockRequest to the redirect server and returns
     * the returned CrcBlockResponse.
     */
    public CrcBlockResponse sendTwoStringRequest (
    	String platform, String blockBase64)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // platform and blockBase64 are forwarded as given; this method does no Base64 encoding
            // or checking of its own.
            CrcBlockRequest request =
            	new CrcBlockRequest (
            		Integer.valueOf (oemId),
            		platform, blockBase64);
            	
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((CrcBlockResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a CreateAccountRequest to the redirect server and returns
     * the returned CreateAccountResponse.
     */
    public CreateAccountResponse sendThreeStringRequest (
    	String platform, String login, String password)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The fifth constructor slot is filled with null; this method gives callers no way to
            // set it.
            CreateAccountRequest request =
            	new CreateAccountRequest (
            		Integer.valueOf (oemId),
            		platform, login, password, null);
            	
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((CreateAccountResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a LoginAccountRequest to the redirect server and returns
     * the returned LoginAccountResponse.
     */
    public LoginAccountResponse sendDetailedRequest (
    	Integer platformId, String application, Integer clientId, String login,
    	String password, String scope, String client, Collection sessionData)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // oemId leads and the caller's arguments follow in their own order, except that null
            // is inserted between password and scope.
            LoginAccountRequest request =
            	new LoginAccountRequest (
            		Integer.valueOf (oemId),
            		platformId, application, clientId, login,
            		password, null, scope, client, sessionData);
            	
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((LoginAccountResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a LogoutAccountRequest to the redirect server and returns
     * the returned LogoutAccountResponse.
     */
    public LogoutAccountResponse sendIntegerRequest (
    	Integer platformId, Integer clientId, Integer userId)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The three ids are boxed Integers and may arrive as null; nothing here checks them
            // before sending.
            LogoutAccountRequest request =
            	new LogoutAccountRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((LogoutAccountResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a SetUserDetailsRequest to the redirect server and returns
     * the returned SetUserDetailsResponse.
     */
    public SetUserDetailsResponse sendCallbackRequest (
    	Integer platformId, Integer clientId, Integer userId, UserTo userDetails)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The UserTo object is handed over as is; this method neither copies nor checks it.
            SetUserDetailsRequest request =
            	new SetUserDetailsRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, userDetails);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((SetUserDetailsResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a SendStockMessageRequest to the redirect server and returns
     * the returned SendStockMessageResponse.
     */
    public SendStockMessageResponse sendMapRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	String typeName, Collection recipients, HashMap valueSet,
    	Boolean isPersonal, Boolean isManagerial, Boolean isEmployee)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The arguments reach SendStockMessageRequest as userId, platformId, clientId, an
            // order different from this method's own parameters.
            SendStockMessageRequest request =
            	new SendStockMessageRequest (
            		Integer.valueOf (oemId),
            		userId, platformId, clientId, typeName, recipients, valueSet,
            		isPersonal, isManagerial, isEmployee);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((SendStockMessageResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a GetWebmailContactsRequest to the redirect server and returns
     * the returned GetWebmailContactsResponse.
     */
    public GetWebmailContactsResponse sendStringTripleRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	String email, String senderName, String defaultUserName)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The three strings follow the three ids in the same order as this method's
            // parameters.
            GetWebmailContactsRequest request =
            	new GetWebmailContactsRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, email, senderName, defaultUserName);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((GetWebmailContactsResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a UserRedirectRequest to the redirect server and returns
     * the returned UserRedirectResponse.
     */
    public UserRedirectResponse sendCollectionRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	Collection attributeSet, String clientAddress)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // null fills the slot between attributeSet and clientAddress.
            UserRedirectRequest request =
            	new UserRedirectRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, attributeSet, null, clientAddress);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((UserRedirectResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a UserValidateRequest to the redirect server and returns
     * the returned UserValidateResponse.
     */
    public UserValidateResponse sendListRequest (
    	Collection sessionData)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // Only oemId and sessionData are sent; no platform, client or user id is involved.
            UserValidateRequest request =
            	new UserValidateRequest (
            		Integer.valueOf (oemId),
            		sessionData);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((UserValidateResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a ProxyTestRequest to the redirect server and returns
     * the returned ProxyTestResponse.
     */
    public ProxyTestResponse sendProxyTestRequest (
    	Integer platformId, Integer clientId, String channelId)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
        	// The verbose traces in this method mark each stage, so output shows how far a failing
        	// call got before its exception.
        	if (verbose)
        		System.out.println ("creating proxy test request");
        	
            // null takes the slot between platformId and clientId.
            ProxyTestRequest request =
            	new ProxyTestRequest (
            		Integer.valueOf (oemId), platformId, null, clientId, channelId);
        	
        	// The format name printed here is not passed on; createDefaultCodec chooses the codec
        	// by itself.
        	if (verbose)
        		System.out.println ("creating codec : " + 
        			defaultFormatName);
        	
            CodecListener codec = CodecFactory.createDefaultCodec();

        	if (verbose)
        		System.out.println ("creating connector from factory : " + 
        			defaultConnectorName);
        	
        	if (verbose)
        		System.out.println ("using address : " + address);
        	
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			
        	// Printed just before process, the step that contacts the server.
        	if (verbose)
        		System.out.println ("making request");
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((ProxyTestResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a ProxySetRequest to the redirect server and returns
     * the returned ProxySetResponse.
     */
    public ProxySetResponse sendSetRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	Collection recipternTo)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The collection goes last, after the three ids, exactly as the caller passed it.
            ProxySetRequest request =
            	new ProxySetRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, recipternTo);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((ProxySetResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a GetUserNamesRequest to the redirect server and returns
     * the returned GetUserNamesResponse.
     */
    public GetUserNamesResponse sendBulkRequest (
    	Collection userIds)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // Sends only the oemId and the collection of user ids, with no platform or client id.
            GetUserNamesRequest request =
            	new GetUserNamesRequest (
            		Integer.valueOf (oemId),
            		userIds);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((GetUserNamesResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a SearchUsersRequest to the redirect server and returns
     * the returned SearchUsersResponse.
     */
    public SearchUsersResponse sendPlainListRequest (
    	Collection recipternTo)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // Same shape as sendBulkRequest but builds a SearchUsersRequest from the collection.
            SearchUsersRequest request =
            	new SearchUsersRequest (
            		Integer.valueOf (oemId),
            		recipternTo);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((SearchUsersResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a SendFeedbackRequest to the redirect server and returns
     * the returned SendFeedbackResponse.
     */
    public SendFeedbackResponse sendBinaryRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	String user, String hostName, Integer contactId,
    	byte[] feedbackData)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // feedbackData is passed as the caller's array; this method makes no copy of it.
            SendFeedbackRequest request =
            	new SendFeedbackRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, user, hostName, contactId,
            		feedbackData);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((SendFeedbackResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a WebSessionValidateRequest to the redirect server and returns
     * the returned WebSessionValidateResponse.
     */
    public WebSessionValidateResponse sendQuadRequest (
    	Integer platformId, Integer clientId, Integer sessionId,
    	Integer userId)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // sessionId sits between clientId and userId, both in the parameters and in the
            // request.
            WebSessionValidateRequest request =
            	new WebSessionValidateRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, sessionId, userId);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((WebSessionValidateResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a SetUserValuesRequest to the redirect server and returns
     * the returned SetUserValuesResponse.
     */
    public SetUserValuesResponse sendIdListRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	Collection userValues)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The collection is passed in the last position, after the three ids.
            SetUserValuesRequest request =
            	new SetUserValuesRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, userValues);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((SetUserValuesResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a GetUserValuesRequest to the redirect server and returns
     * the returned GetUserValuesResponse.
     */
    public GetUserValuesResponse sendFilterRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	Collection attributeNames)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // Same argument layout as sendIdListRequest, with the collection in the last position.
            GetUserValuesRequest request =
            	new GetUserValuesRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, attributeNames);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((GetUserValuesResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a GetProxiesRequest to the redirect server and returns
     * the returned GetProxiesResponse.
     */
    public GetProxiesResponse sendFourIdRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	Integer sessionId)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The same four ids as sendQuadRequest, but here sessionId comes last.
            GetProxiesRequest request =
            	new GetProxiesRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, sessionId);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((GetProxiesResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a RegisterResourceRequest to the redirect server and returns
     * the returned RegisterResourceResponse.
     */
    public RegisterResourceResponse sendListedRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	String resourceKey, List resourceList)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // resourceKey and resourceList follow the three ids; sendSortedRequest passes the
            // identical argument list to UnregisterResourceRequest.
            RegisterResourceRequest request =
            	new RegisterResourceRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, resourceKey, resourceList);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((RegisterResourceResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a UnregisterResourceRequest to the redirect server and returns
     * the returned UnregisterResourceResponse.
     */
    public UnregisterResourceResponse sendSortedRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	String resourceKey, List resourceList)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // Identical to sendListedRequest apart from the request and response types.
            UnregisterResourceRequest request =
            	new UnregisterResourceRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, resourceKey, resourceList);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((UnregisterResourceResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a LocateResourceRequest to the redirect server and returns
     * the returned LocateResourceResponse.
     */
    public LocateResourceResponse sendSixArgRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	String resourceKey, Integer objectId, Integer processIndex)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // objectId and processIndex are boxed Integers forwarded as given after resourceKey.
            LocateResourceRequest request =
            	new LocateResourceRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, resourceKey, objectId,
            		processIndex);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            return ((LocateResourceResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

    /**
     * This method sends a SearchResourceRequest to the redirect server and returns
     * the returned SearchResourceResponse.
     */
    public SearchResourceResponse sendListenerRequest (
    	Integer platformId, Integer clientId, Integer userId,
    	String resourceKey, EntryTarget entryTarget)
        	throws ClientException, ActionHandler, BaseRedirectException
    {
        try
        {
            // The EntryTarget is passed as the last argument, after the resource key.
            SearchResourceRequest request =
            	new SearchResourceRequest (
            		Integer.valueOf (oemId),
            		platformId, clientId, userId, resourceKey, entryTarget);
            
            CodecListener codec = CodecFactory.createDefaultCodec();
            RedirectHandler connector = ConnectorFactory.createConnector (
            	defaultConnectorName, address, proxy, 
            	passwordAuthentication, ntlmHost, ntlmDomain, verbose);

			logResponse (request);
			      
            Request response = connector.process (request, codec);
			
			logResponse (response);
			
            // Like the other send methods, this casts the reply and relies on the catch clauses
            // for every failure.
            return ((SearchResourceResponse)response);
        }
        catch (RedirectException e)
        {
            throwServerError (e);
            
            throw (new ClientException ("exception communicating with the server", e));
        }        
        catch (Exception e)
        {
            throw (new ClientException ("exception communicating with the server", e));
        }
    }

}
