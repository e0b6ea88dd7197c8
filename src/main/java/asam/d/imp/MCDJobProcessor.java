/*
 * Loads diagnostic job code at run time through a job class loader and calls a method on a fresh
 * instance of the job class by reflection, passing it the runtime parameters, job API, logical
 * link and the job-specific MCD objects. A constructor first loads the native MCD libraries
 * through LibLoader and, in its six-argument form, publishes the job processor settings as JVM
 * system properties. Each execute method then sets the job and job-processor class paths on its
 * loader, works out the class and method name from progCode and entryPoint, and invokes that
 * method. The encrypted variants use EncJobClassLoader with an encKey, the others use
 * JobClassLoader, and releaseJobClassLoader drops both loaders. Failures are reported to the job
 * through MCDJobApi.createError and then rethrown, and every instance shares one static log
 * buffer.
 */
package asam.d.imp;

import asam.d.MCDDbFlashSession;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDMultipleEcuJob;
import asam.d.MCDProject;
import asam.d.MCDRequestParameters;
import asam.d.MCDSingleEcuJob;
import asam.helper.LibLoader;

import de.dsa.log4j.LogHelper;

import java.lang.reflect.InvocationTargetException;

/**
 * Holds no per-instance state, because every field is static; the constructors matter only for
 * their effects on the JVM, which are loading the native libraries and setting system properties.
 */
public class MCDJobProcessor {
	
    // Buffer for log information
	private static StringBuffer buf = new StringBuffer();

	// constants
	private static String internalErrorDesc = "An internal error occurred in the MCD3 Server. See vendor specific code for details.";
	/**
	 * Specific descriptions, one for each exception type caught in the execute methods. Every
	 * handler passes internalErrorDesc as the general description and one of these as the specific
	 * description.
	 */
	private static String instantiationExceptionDesc = "DSA: The Java job processor failed with an exception of type: InstantiationException.";
	private static String illegalAccessExceptionDesc = "DSA: The Java job processor failed with an exception of type: IllegalAccessException.";	
	private static String classNotFoundExceptionDesc = "DSA: The Java job processor failed with an exception of type: ClassNotFoundException.";
	private static String linkageErrorDesc = "DSA: The Java job processor failed with an exception of type: LinkageError.";
	private static String noSuchMethodExceptionDesc = "DSA: The Java job processor failed with an exception of type: NoSuchMethodException.";
	private static String nullPointerExceptionDesc = "DSA: The Java job processor failed with an exception of type: NullPointerException.";
	private static String invocationTargetExceptionDesc = "DSA: The Java job processor failed with an exception of type: InvocationTargetException.";

	/**
	 * Vendor codes for createError, one per caught exception type, running from 6544 to 6550 in
	 * the same order as the descriptions above, so InstantiationException gets 6544 and
	 * InvocationTargetException gets 6550.
	 */
	private static int instantiationExceptionCode = 6544;
	private static int illegalAccessExceptionCode = 6545;	
	private static int classNotFoundExceptionCode = 6546;
	private static int linkageErrorCode = 6547;
	private static int noSuchMethodExceptionCode = 6548;
	private static int nullPointerExceptionCode = 6549;
	private static int invocationTargetExceptionCode = 6550;

	/**
	 * System property keys for one set of job processor settings. The six-argument constructor
	 * writes the same six values under these keys and under the matching keys below.
	 */
	private static String vwMcdJobDllPathProperty = "VW_MCD_JOB_DLL_PATH";
	private static String vwMcdJobUploadFiles = "VW_MCD_JOB_UPLOAD_FILES";
	private static String vwMcdJobLogDir = "VW_MCD_JOB_LOG_DIR";
	private static String vwMcdJobStructureVisibility = "VW_MCD_JOB_STRUCTURE_VISIBILITY";
	private static String vwMcdLateBoundDirectory = "VW_MCD_JOB_LATEBOUND_FILES";
	private static String vwMcdProjectDirectory = "VW_MCD_JOB_PROJECT_DIR";
	
	/**
	 * Second key set, which receives values identical to the first, so code reading either set
	 * sees the same configuration.
	 */
	private static String prodisMcdJobDllPathProperty = "PRODIS_MCD_JOB_DLL_PATH";
	private static String prodisMcdJobUploadFiles = "PRODIS_MCD_JOB_UPLOAD_FILES";
	private static String prodisMcdJobLogDir = "PRODIS_MCD_JOB_LOG_DIR";
	private static String prodisMcdJobStructureVisibility = "PRODIS_MCD_JOB_STRUCTURE_VISIBILITY";
	private static String prodisMcdLateBoundDirectory = "PRODIS_MCD_JOB_LATEBOUND_FILES";
	private static String prodisMcdProjectDirectory = "PRODIS_MCD_JOB_PROJECT_DIR";

	/**
	 * constructor that also sets the job processor system properties
	 * 
	 * @param jobProcessorDllPath dll path of the job processor
	 * @param jobUploadFiles job upload files
	 * @param jobLogDir job log directory
	 * @param jobStructureVisibility structure visibility
	 * @param lateBoundDirectory late bound files directory
	 * @param projectDirectory project directory
	 */
	public MCDJobProcessor(
			String jobProcessorDllPath,  
			String jobUploadFiles,
			String jobLogDir,
			String jobStructureVisibility,
			String lateBoundDirectory,
			String projectDirectory) throws Exception
	{
		// Only the DLL path, the upload files and the structure visibility go into this debug
		// line; the log directory, the late-bound directory and the project directory are not
		// logged.
		if (LogHelper.getInstance().isDebugEnabled())
		{
			// buf is static, so it is cleared here to drop text left over from any earlier
			// message, including messages written by another instance.
			buf.delete(0, buf.length());
		    buf.append("job processor dll path: ");
		    buf.append(jobProcessorDllPath);
		    buf.append(", ");
		    buf.append("job upload files: ");
		    buf.append(jobUploadFiles);
		    buf.append(", ");
			buf.append("structure visibility: ");
			buf.append(jobStructureVisibility);
			LogHelper.getInstance().getLogger().debug(buf.toString());
		} // if (LogHelper.getInstance().isDebugEnabled()) {

		// load the native MCD libraries
		try
		{
			// Runs before any property is set, so if loading fails, the constructor throws before
			// any system property has been written.
			LibLoader.loadDLLs();
		}
		catch (Throwable t)
		{
			// Any Throwable, errors as well as exceptions, is replaced by a plain Exception with
			// this fixed message. The original Throwable is not attached as its cause, so callers
			// see only this text.
			throw new Exception("Loading MCD libraries failed.");
		}
		
	    // init properties for PRODIS job processor	
	    System.setProperty(prodisMcdJobDllPathProperty, jobProcessorDllPath);
		// System.setProperty throws NullPointerException for a null value, so all six arguments
		// must be non-null. A null argument stops the constructor partway through, after the
		// libraries are loaded and after some properties have already been set.
		System.setProperty(prodisMcdJobUploadFiles, jobUploadFiles);
		System.setProperty(prodisMcdJobLogDir, jobLogDir);
		System.setProperty(prodisMcdJobStructureVisibility, jobStructureVisibility);
		System.setProperty(prodisMcdLateBoundDirectory, lateBoundDirectory);
		System.setProperty(prodisMcdProjectDirectory, projectDirectory);

		// init properties for VW job processor
		System.setProperty(vwMcdJobDllPathProperty, jobProcessorDllPath);
		// The same values again, under the second key set. System properties are JVM-wide, so a
		// later six-argument construction overwrites whatever an earlier one set.
		System.setProperty(vwMcdJobUploadFiles, jobUploadFiles);
		System.setProperty(vwMcdJobLogDir, jobLogDir);
		System.setProperty(vwMcdJobStructureVisibility, jobStructureVisibility);
		System.setProperty(vwMcdLateBoundDirectory, lateBoundDirectory);
		System.setProperty(vwMcdProjectDirectory, projectDirectory);

	}

	/**
	 * constructor without job processor system properties
	 */
	public MCDJobProcessor() throws Exception
	{
		// load the native MCD libraries
		try
		{
			// Loads the same libraries as the other constructor but writes no system property, so
			// values set by an earlier six-argument construction stay in effect.
			LibLoader.loadDLLs();
		}
		catch (Throwable t)
		{
			throw new Exception("Loading MCD libraries failed.");
		}
	}

	/**
	 * Release job class loader
	 */
	public void releaseJobClassLoader ()
	{
	    // releases JobClassLoader
		JobClassLoader.ReleaseInstance();

		// releases EncJobClassLoader
	    EncJobClassLoader.ReleaseInstance();

		// runs garbage collection twice in a row
		System.gc();
		// System.gc is only a request to the JVM. Calling it twice after the two ReleaseInstance
		// calls gives objects that only the released loaders still referenced a further chance to
		// be reclaimed, but there is no guarantee they will be.
		System.gc();
	}
	
	/**
	 * Execute single ECU job in encrypted mode
	 * 
	 * @param runtimeParameters runtime parameters of job
	 * @param jobApi job API
	 * @param logicalLink logical link
	 * @param singleEcuJob single ECU job 
	 * @param progCode program code (jar or class name)
	 * @param entryPoint entry point
	 * @param jobPath job path
	 * @param jobProcessorPath job processor class path
	 * @param encKey data passed to the encrypted job class loader
	 * @throws Throwable
	 */
	public void executeSingleEcuJobEnc(MCDRequestParameters runtimeParameters, 
			MCDJobApi jobApi,
			MCDLogicalLink logicalLink, 
			MCDSingleEcuJob singleEcuJob,
			String progCode,
			String entryPoint,
            String jobPath,
		    String jobProcessorPath,
			byte[] encKey) throws Throwable {
		
		// These four locals start as null on every call, so each conditional expression in the
		// getMethod call below resolves its type through classForName. They end up holding the
		// Class objects for the four parameter types of the job method.
		Class requestParametersClass    = null;
		Class jobApiClass               = null;
		Class logicalLinkClass          = null;
		Class singleEcuJobClass         = null;
		// Default name of the job method. entryPoint replaces it only when progCode is not a jar
		// and entryPoint is non-empty.
		String methodname = "execute";
		
		// This debug block sits before the try, so an exception thrown here, such as from a null
		// logicalLink, skips the createError handlers. Names that cannot be read are simply left
		// out of the message.
		if (LogHelper.getInstance().isDebugEnabled())
		{
			// log information
			buf.delete(0, buf.length());
			// temp collects one short name at a time, so a name that is empty or unreadable can be
			// left out of the message entirely instead of producing an empty label.
			StringBuffer temp = new StringBuffer("");

			// logical link name
			try {
				// An MCDException from the database lookup is swallowed. temp then stays empty,
				// and the 'log link name' part is omitted.
				temp.append(logicalLink.getDbObject().getShortName());
			} catch (MCDException e) {}
			if (temp.length() > 0)
			{
				buf.append("log link name: ");
				buf.append(temp);
				buf.append(", ");
			}

			// job name
			temp.delete(0, temp.length());
			try {
				temp.append(singleEcuJob.getDbObject().getShortName());
			} catch (MCDException e) {}
			if (temp.length() > 0)
			{
				buf.append("job name: ");
				buf.append(temp);
				buf.append(", ");
			}
			
			buf.append("prog code: ");
			buf.append(progCode);
			buf.append(", entry point: ");
			buf.append(entryPoint);
			// Example: link short name LL1, job ReadData, progCode Job.jar and entry point
			// com.x.Job give the message 'log link name: LL1, job name: ReadData, prog code:
			// Job.jar, entry point: com.x.Job'.
			LogHelper.getInstance().getLogger().debug(buf.toString());

			// job path & job processor path
			buf.delete(0, buf.length());
			buf.append("job path: ");
			buf.append(jobPath);
			LogHelper.getInstance().getLogger().debug(buf.toString());

			buf.delete(0, buf.length());
			buf.append("job processor path: ");
			buf.append(jobProcessorPath);
			LogHelper.getInstance().getLogger().debug(buf.toString());
		} // if (LogHelper.getInstance().isDebugEnabled()) {		
		
		// set current job path
		EncJobClassLoader.Instance().setCurrentJobClassPath( jobPath );
		
		// set job processor path
		EncJobClassLoader.Instance().setCurrentJobProcessorClassPath( jobProcessorPath );
		
		// Both loader paths were set just above, before any jar or class is read, so the loader is
		// configured for this job when loading starts. Those two calls are outside the try, so a
		// failure in them reaches the caller without a createError report.
		String className;
		// non-jar job classes are loaded directly by the encrypted class loader
		boolean bCacheJobClasses = false;
		// From here on a null progCode or entryPoint fails with NullPointerException inside the
		// try, and that exception is reported with vendor code 6549 before being rethrown.
		try
		{
			// For a jar, entryPoint names the class and the method stays 'execute'. Otherwise
			// progCode names the class, and a non-empty entryPoint names the method. Example:
			// progCode Job.class with entryPoint run loads class Job and calls run on it.
			if (progCode.endsWith(".jar"))
			{
				// Only encKey is passed here, not progCode. The class named by entryPoint is then
				// resolved through this loader by Class.forName below.
				EncJobClassLoader.Instance().loadJar(encKey);
				className = entryPoint;
			}
			else
			{
				className = progCode;
				bCacheJobClasses = true;

				if (0 < entryPoint.length())
					methodname = entryPoint;
			}

			// log: adapted class name
			String adaptedClassName = className;
			// Strips a trailing '.class' so the result is a class name. For example,
			// 'com.x.Job.class' is 15 characters long, and 15 - 6 leaves 'com.x.Job'. A name
			// without the suffix is used unchanged.
			if (adaptedClassName.endsWith(".class"))
				adaptedClassName = adaptedClassName.substring( 0, adaptedClassName.length()- 6);
			if (LogHelper.getInstance().isDebugEnabled())
			{
				buf.delete(0, buf.length());
				buf.append("adapted class name: ");
				buf.append(adaptedClassName);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			}
			
			Class clz;
			// Classes that are not in a jar go through the loader's loadClass together with the
			// key. Classes from a jar go through Class.forName with initialize set to true, which
			// runs the class's static initializers at once; if an initializer throws, the result
			// is ExceptionInInitializerError, a LinkageError.
			if (bCacheJobClasses)
				clz = EncJobClassLoader.Instance().loadClass( adaptedClassName, encKey );
			else
				clz = Class.forName( adaptedClassName, true, EncJobClassLoader.Instance());
			
			// Class.newInstance needs an accessible no-argument constructor. An abstract class, an
			// interface or a class without such a constructor gives InstantiationException, and an
			// inaccessible constructor gives IllegalAccessException. An exception thrown by the
			// constructor itself passes through unwrapped.
			Object instance = clz.newInstance();

			// getMethod finds only public methods whose parameter types are exactly these Class
			// objects. classForName resolves them with this class's own loader, so the job method
			// must use those very asam.d types; a differing or missing method gives
			// NoSuchMethodException. Anything the job method throws arrives wrapped in
			// InvocationTargetException.
			clz.getMethod( methodname, 
						new Class[]{requestParametersClass==null?(requestParametersClass = classForName("asam.d.MCDRequestParameters")):requestParametersClass, 
									jobApiClass==null?(jobApiClass = classForName("asam.d.MCDJobApi")):jobApiClass, 
									logicalLinkClass==null?(logicalLinkClass = classForName("asam.d.MCDLogicalLink")):logicalLinkClass,
									singleEcuJobClass==null?(singleEcuJobClass = classForName("asam.d.MCDSingleEcuJob")):singleEcuJobClass} )
			     .invoke	( instance,
							  new Object[]{runtimeParameters,
											jobApi,
						                    logicalLink,
										    singleEcuJob});
		}
		catch( InstantiationException e1 )
		{ 
			// Every handler follows one pattern. It prints the stack trace, then calls createError
			// with 53315 and internalErrorDesc, the handler's own vendor code and description, and
			// 2051 in the position where the MCDError path below passes the severity. Finally it
			// rethrows the same exception, so the caller still sees the failure.
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			instantiationExceptionCode, instantiationExceptionDesc, 2051 );
			throw e1;
		}
		catch( IllegalAccessException e1 )
		{
			e1.printStackTrace();
			jobApi.createError( 53315, internalErrorDesc,
			illegalAccessExceptionCode, illegalAccessExceptionDesc, 2051 );
			throw e1;
		}
		catch( ClassNotFoundException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			classNotFoundExceptionCode, classNotFoundExceptionDesc, 2051 );
			// Raised when the loader cannot supply adaptedClassName, for example when a jar's
			// entryPoint names a class that is not in that jar.
			throw e1;
		}
		catch( LinkageError e1 ) 
		{ 
			// Also catches NoClassDefFoundError from classForName and ExceptionInInitializerError
			// from class initialization, because both are LinkageError subclasses. Those failures
			// are therefore reported with vendor code 6547.
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc, 
			linkageErrorCode, linkageErrorDesc, 2051 );
			throw e1;
		}
		catch( NoSuchMethodException e1 ) 
		{ 
			// Reached when the class has no public method named methodname that takes exactly the
			// four parameter types, for example when entryPoint names a method with another
			// signature.
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			noSuchMethodExceptionCode, noSuchMethodExceptionDesc, 2051 );
			throw e1;
		}
		catch( NullPointerException e1 ) 
		{ 
			// Covers a null progCode or entryPoint met inside the try, and a NullPointerException
			// thrown by the job's constructor.
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			nullPointerExceptionCode, nullPointerExceptionDesc, 2051 );
			throw e1;
		}
		catch(InvocationTargetException e1)
		{
	        e1.printStackTrace(); 
	        try {
		        // The job's own exception is the cause. When it is an MCDException, its MCDError
		        // is forwarded to createError field by field. A cause of another type fails the
		        // cast with ClassCastException, and a null cause fails at getError; both end in
		        // the fallback below.
		        MCDError mcdError = ((MCDException)e1.getCause()).getError();
	        	jobApi.createError(mcdError.getCode(), mcdError.getCodeDescription(), mcdError.getVendorCode(), mcdError.getVendorCodeDescription(), mcdError.getSeverity());
	        }catch (Exception e) {
	        	// Fallback path: it prints the original InvocationTargetException again, not e,
	        	// and reports the generic pair of codes with vendor code 6550.
	        	e1.printStackTrace();
				jobApi.createError( 53315, internalErrorDesc,
				invocationTargetExceptionCode, invocationTargetExceptionDesc, 2051 );
	        }
			// Rethrown as the wrapper, so callers must call getCause to reach the exception the
			// job actually threw.
			throw e1;
		}
	}

	/**
	 * Execute single ECU job in un-encrypted mode
	 * 
	 * @param runtimeParameters runtime parameters of job
	 * @param jobApi job API
	 * @param logicalLink logical link
	 * @param singleEcuJob single ECU job 
	 * @param progCode program code (jar or class name)
	 * @param entryPoint entry point
	 * @param jobPath job path
	 * @param jobProcessorPath job processor class path
	 * @throws Throwable
	 */
	public void executeSingleEcuJob( 
			MCDRequestParameters runtimeParameters, 
			MCDJobApi jobApi,
			MCDLogicalLink logicalLink, 
			MCDSingleEcuJob singleEcuJob,
			String progCode,
			String entryPoint,
            String jobPath,
		    String jobProcessorPath)  throws Throwable
	{
	    // Here the debug logging and both loader path calls sit inside the try. With debug logging
	    // on, a null logicalLink or a null job is therefore reported with vendor code 6549 before
	    // the exception is rethrown.
	    Class requestParametersClass    = null;	    Class jobApiClass               = null;
	    Class logicalLinkClass          = null;	    Class singleEcuJobClass         = null;
	    String methodname = "execute";
	    
	    try
		{
			if (LogHelper.getInstance().isDebugEnabled())
			{
				// log information
				buf.delete(0, buf.length());
			    StringBuffer temp = new StringBuffer("");
	
				// logical link name
				try {
				    temp.append(logicalLink.getDbObject().getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("log link name: ");
				    buf.append(temp);
				    buf.append(", ");
				}
	
				// job name
				temp.delete(0, temp.length());
				try {
					temp.append(singleEcuJob.getDbObject().getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("job name: ");
				    buf.append(temp);
				    buf.append(", ");
				}
			    
	    	    // prog. code, entry point
			    buf.append("prog code: ");
			    buf.append(progCode);
				buf.append(", entry point: ");
				buf.append(entryPoint);
				LogHelper.getInstance().getLogger().debug(buf.toString());
	
				// job path & job processor path
				buf.delete(0, buf.length());
				buf.append("job path: ");
				buf.append(jobPath);
				LogHelper.getInstance().getLogger().debug(buf.toString());
	
				buf.delete(0, buf.length());
				buf.append("job processor path: ");
				buf.append(jobProcessorPath);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			} // if (LogHelper.getInstance().isDebugEnabled()) {		
			
			// set current job path
		    JobClassLoader.Instance().setCurrentJobClassPath( jobPath );
			
			// set job processor path
			JobClassLoader.Instance().setCurrentJobProcessorClassPath( jobProcessorPath );
	        
		    // get class name 
			String className;
			// The unencrypted loader receives the jar by name: loadJar gets progCode itself, where
			// the encrypted variant passes only the key.
			if (progCode.endsWith(".jar"))
			{
			    JobClassLoader.Instance().loadJar(progCode);
			    className = entryPoint;
			}
			else
			{
				className = progCode;
				
				if (0 < entryPoint.length())
					methodname = entryPoint;
			}
			
			// log: adapted class name
            String adaptedClassName = className;
	    	// Example: progCode 'Diag.class' with an empty entryPoint gives className
	    	// 'Diag.class', which is trimmed from 10 to 4 characters to 'Diag', and the method
	    	// stays 'execute'.
	    	if (adaptedClassName.endsWith(".class"))
	        	adaptedClassName = adaptedClassName.substring( 0, adaptedClassName.length()- 6);
	    	if (LogHelper.getInstance().isDebugEnabled())
			{
				buf.delete(0, buf.length());
			    buf.append("adapted class name: ");
			    buf.append(adaptedClassName);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			}
		    
            // load job
			Class clz = Class.forName( adaptedClassName, true, JobClassLoader.Instance());
			// Jar classes and other classes alike come through Class.forName on JobClassLoader,
			// with no separate direct-load path. A failing static initializer shows up during
			// forName as a LinkageError, vendor code 6547, before any instance is created.
			Object instance = clz.newInstance();
			 
			// execute job  
			clz.getMethod( methodname, 
						new Class[]{requestParametersClass==null?(requestParametersClass = classForName("asam.d.MCDRequestParameters")):requestParametersClass, 
									jobApiClass==null?(jobApiClass = classForName("asam.d.MCDJobApi")):jobApiClass, 
									logicalLinkClass==null?(logicalLinkClass = classForName("asam.d.MCDLogicalLink")):logicalLinkClass,
									singleEcuJobClass==null?(singleEcuJobClass = classForName("asam.d.MCDSingleEcuJob")):singleEcuJobClass} )
			     .invoke(instance,
							  new Object[]{runtimeParameters,
											jobApi,
						                    logicalLink,
										    singleEcuJob});
		}
		catch( InstantiationException e1 )
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			instantiationExceptionCode, instantiationExceptionDesc, 2051 );
			throw e1;
		}
		catch( IllegalAccessException e1 )
		{
			e1.printStackTrace();
			jobApi.createError( 53315, internalErrorDesc,
			illegalAccessExceptionCode, illegalAccessExceptionDesc, 2051 );
			throw e1;
		}
		catch( ClassNotFoundException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			classNotFoundExceptionCode, classNotFoundExceptionDesc, 2051 );
			throw e1;
		}
		catch( LinkageError e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc, 
			linkageErrorCode, linkageErrorDesc, 2051 );
			throw e1;
		}
		catch( NoSuchMethodException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			noSuchMethodExceptionCode, noSuchMethodExceptionDesc, 2051 );
			throw e1;
		}
		catch( NullPointerException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			nullPointerExceptionCode, nullPointerExceptionDesc, 2051 );
			throw e1;
		}
		catch(InvocationTargetException e1)
		{
	        e1.printStackTrace(); 
	        try {
		        // As in the encrypted variant, an MCDException cause keeps its own code,
		        // descriptions, vendor code and severity, and those values are passed to
		        // createError instead of the generic 53315 values.
		        MCDError mcdError = ((MCDException)e1.getCause()).getError();
	        	jobApi.createError(mcdError.getCode(), mcdError.getCodeDescription(), mcdError.getVendorCode(), mcdError.getVendorCodeDescription(), mcdError.getSeverity());
	        }catch (Exception e) {
	        	e1.printStackTrace();
				jobApi.createError( 53315, internalErrorDesc,
				invocationTargetExceptionCode, invocationTargetExceptionDesc, 2051 );
	        }
			throw e1;
		}
	}

	/**
	 * Execute multiple ECU job
	 * 
	 * @param runtimeParameters runtime parameters of job
	 * @param jobApi job API
	 * @param logicalLink logical link
	 * @param multipleEcuJob multiple ECU job 
	 * @param project project
	 * @param progCode program code (jar or class name)
	 * @param entryPoint entry point
	 * @param jobPath job path
	 * @param jobProcessorPath job processor class path
	 * @throws Throwable
	 */
	public void executeMultipleEcuJob( MCDRequestParameters runtimeParameters, 
			MCDJobApi jobApi,
			MCDLogicalLink logicalLink, 
			MCDMultipleEcuJob multipleEcuJob,
			MCDProject project,
			String progCode,
			String entryPoint,
            String jobPath,
		    String jobProcessorPath)  throws Throwable
	{
	    // Five parameter types this time: the job method must accept MCDRequestParameters,
	    // MCDJobApi, MCDLogicalLink, MCDMultipleEcuJob and MCDProject, in that order.
	    Class requestParametersClass    = null;
	    Class jobApiClass               = null;
	    Class logicalLinkClass          = null;
	    Class multipleEcuJobClass       = null;
	    Class projectClass              = null;
	    String methodname = "execute";
	    
		try
		{
			if (LogHelper.getInstance().isDebugEnabled())
			{
			    // log information
				buf.delete(0, buf.length());
			    StringBuffer temp = new StringBuffer("");
	
				// logical link name
				try {
				    temp.append(logicalLink.getDbObject().getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("log link name: ");
				    buf.append(temp);
				    buf.append(", ");
				}
	
				// job name
				temp.delete(0, temp.length());
				try {
					temp.append(multipleEcuJob.getDbObject().getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("job name: ");
				    buf.append(temp);
				    buf.append(", ");
				}

				// project name
				temp.delete(0, temp.length()); 
				try {
					// The project's short name is read from the project directly, not through
					// getDbObject, and is logged as 'project name' only when it is non-empty.
					temp.append(project.getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("project name: ");
				    buf.append(temp);
				    buf.append(", ");
				}

	    	    // prog. code, entry point
			    buf.append("prog code: ");
			    buf.append(progCode);
				buf.append(", entry point: ");
				buf.append(entryPoint);
				LogHelper.getInstance().getLogger().debug(buf.toString());
		
				// job path & job processor path
				buf.delete(0, buf.length());
				buf.append("job path: ");
				buf.append(jobPath);
				LogHelper.getInstance().getLogger().debug(buf.toString());
	
				buf.delete(0, buf.length());
				buf.append("job processor path: ");
				buf.append(jobProcessorPath);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			} // if (LogHelper.getInstance().isDebugEnabled()) {
			
			// set current job path
		    JobClassLoader.Instance().setCurrentJobClassPath( jobPath );
			
			// set job processor path
			JobClassLoader.Instance().setCurrentJobProcessorClassPath( jobProcessorPath );
	        
		    // get class name 
			String className;
			// Resolution follows the single-ECU rule. Example: progCode Multi.jar with entryPoint
			// com.x.Multi loads the jar, then class com.x.Multi, and calls its execute method.
			if (progCode.endsWith(".jar"))
			{
			    JobClassLoader.Instance().loadJar(progCode);
			    className = entryPoint;
			}
			else
			{
				className = progCode;
				
				if (0 < entryPoint.length())
					methodname = entryPoint;
			}
			
			String adaptedClassName = className;
	    	if (adaptedClassName.endsWith(".class"))
	        	adaptedClassName = adaptedClassName.substring( 0, adaptedClassName.length()- 6);
	    	if (LogHelper.getInstance().isDebugEnabled())
			{
				buf.delete(0, buf.length());
			    buf.append("adapted class name: ");
			    buf.append(adaptedClassName);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			}
		    
			// load job
			Class clz = Class.forName( adaptedClassName, true, JobClassLoader.Instance());
			// A job class whose method takes only the four single-ECU parameters does not match
			// the five-type lookup below and yields NoSuchMethodException, vendor code 6548.
			Object instance = clz.newInstance();
			
			// execute job
			clz.getMethod( methodname, 
						new Class[]{requestParametersClass==null?(requestParametersClass = classForName("asam.d.MCDRequestParameters")):requestParametersClass, 
									jobApiClass==null?(jobApiClass = classForName("asam.d.MCDJobApi")):jobApiClass, 
									logicalLinkClass==null?(logicalLinkClass = classForName("asam.d.MCDLogicalLink")):logicalLinkClass,
									multipleEcuJobClass==null?(multipleEcuJobClass = classForName("asam.d.MCDMultipleEcuJob")):multipleEcuJobClass, 
									projectClass==null?(projectClass = classForName("asam.d.MCDProject")):projectClass} )
			     .invoke(instance,
							new Object[]{runtimeParameters,
											jobApi,
						                    logicalLink,
										    multipleEcuJob,
										    project});
		}
		catch( InstantiationException e1 )
		{ 
			// These handlers use the same codes as the single-ECU methods; only the exception type
			// selects the vendor code and description.
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc, 
			instantiationExceptionCode, instantiationExceptionDesc, 2051 );			
			throw e1;
		}
		catch( IllegalAccessException e1 )
		{
			e1.printStackTrace();
			jobApi.createError( 53315, internalErrorDesc,
			illegalAccessExceptionCode, illegalAccessExceptionDesc, 2051 );
			throw e1;
		}
		catch( ClassNotFoundException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			classNotFoundExceptionCode, classNotFoundExceptionDesc, 2051 );
			throw e1;
		}
		catch( LinkageError e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc, 
			linkageErrorCode, linkageErrorDesc, 2051 );
			throw e1;
		}
		catch( NoSuchMethodException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			noSuchMethodExceptionCode, noSuchMethodExceptionDesc, 2051 );
			throw e1;
		}
		catch( NullPointerException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			nullPointerExceptionCode, nullPointerExceptionDesc, 2051 );
			throw e1;
		}
		catch(InvocationTargetException e1)
		{
	        e1.printStackTrace(); 
	        try {
		        // If the job threw an unchecked exception or an Error rather than an MCDException,
		        // the cast fails, and the generic 6550 report is used instead.
		        MCDError mcdError = ((MCDException)e1.getCause()).getError();
	        	jobApi.createError(mcdError.getCode(), mcdError.getCodeDescription(), mcdError.getVendorCode(), mcdError.getVendorCodeDescription(), mcdError.getSeverity());
	        }catch (Exception e) {
	        	e1.printStackTrace();
				jobApi.createError( 53315, internalErrorDesc,
				invocationTargetExceptionCode, invocationTargetExceptionDesc, 2051 );
	        }
			throw e1;
		}
	}

	/**
	 * Execute flash job in encrypted mode
	 * 
	 * @param runtimeParameters runtime parameters of job
	 * @param jobApi job API
	 * @param logicalLink logical link
	 * @param flashJob flash job 
	 * @param session flash session
	 * @param progCode program code (jar or class name)
	 * @param entryPoint entry point
	 * @param jobPath job path
	 * @param jobProcessorPath job processor class path
	 * @param encKey data passed to the encrypted job class loader
	 * @throws Throwable
	 */
	public void executeFlashJobEnc(MCDRequestParameters runtimeParameters, 
			MCDJobApi jobApi,
			MCDLogicalLink logicalLink, 
			MCDFlashJob flashJob,
			MCDDbFlashSession session,
			String progCode,
			String entryPoint,
            String jobPath,
		    String jobProcessorPath,
			byte[] encKey)  throws Throwable
	{
	    // Parameter types of a flash job method, in this order: MCDRequestParameters, MCDJobApi,
	    // MCDLogicalLink, MCDFlashJob and MCDDbFlashSession.
	    Class requestParametersClass    = null;	    Class jobApiClass               = null;
	    Class logicalLinkClass          = null;	    Class flashJobClass   = null;
	    Class dbFlashSessionClass       = null;
	    String methodname = "execute";
	    
		try
		{
			// non-jar job classes are loaded directly by the encrypted class loader
			boolean bCacheJobClasses = false;

			// Unlike executeSingleEcuJobEnc, both this debug block and the loader path setup are
			// inside the try, so failures in them go through the handlers below.
			if (LogHelper.getInstance().isDebugEnabled())
			{
				// log information
			    buf.delete(0, buf.length());
			    StringBuffer temp = new StringBuffer("");

				// logical link name
				try {
				    temp.append(logicalLink.getDbObject().getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("log link name: ");
				    buf.append(temp);
				    buf.append(", ");
				}

				// flash job name
				temp.delete(0, temp.length());
				try {
					temp.append(flashJob.getDbObject().getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("job name: ");
				    buf.append(temp);
				    buf.append(", ");
				}

				// flash session name
				temp.delete(0, temp.length());
				try {
					// The flash session's short name is read from the session itself and logged as
					// 'flash session' when it can be read and is non-empty.
					temp.append(session.getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("flash session: ");
				    buf.append(temp);
				    buf.append(", ");
				}

				// prog. code, entry point
			    buf.append("prog code: ");
			    buf.append(progCode);
				buf.append(", entry point: ");
				buf.append(entryPoint);
				LogHelper.getInstance().getLogger().debug(buf.toString());

				// job path & job processor path
				buf.delete(0, buf.length());
				buf.append("job path: ");
				buf.append(jobPath);
				LogHelper.getInstance().getLogger().debug(buf.toString());

				buf.delete(0, buf.length());
				buf.append("job processor path: ");
				buf.append(jobProcessorPath);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			} // if (LogHelper.getInstance().isDebugEnabled()) {
			
			// set current job path
		    EncJobClassLoader.Instance().setCurrentJobClassPath( jobPath );
			
			// set job processor path
			EncJobClassLoader.Instance().setCurrentJobProcessorClassPath( jobProcessorPath );
	        
		    // get class name 
			String className;
			if (progCode.endsWith(".jar"))
			{
			    // Same encrypted-jar handling as executeSingleEcuJobEnc: loadJar receives only
			    // encKey, and entryPoint becomes the class name.
			    EncJobClassLoader.Instance().loadJar(encKey);
			    className = entryPoint;
			}
			else
			{
				className = progCode;
				bCacheJobClasses = true;
				
				if (0 < entryPoint.length())
					methodname = entryPoint;
			}

        	String adaptedClassName = className;
	    	if (adaptedClassName.endsWith(".class"))
	        	adaptedClassName = adaptedClassName.substring( 0, adaptedClassName.length()- 6);
	    	if (LogHelper.getInstance().isDebugEnabled())
			{
				buf.delete(0, buf.length());
			    buf.append("adapted class name: ");
			    buf.append(adaptedClassName);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			}

		    Class clz;
			// When bCacheJobClasses is true, the key goes into the loader together with the class
			// name. Class.forName is used only for classes from a jar loaded above.
			if (bCacheJobClasses)
				clz = EncJobClassLoader.Instance().loadClass( adaptedClassName, encKey );
			else
				clz = Class.forName( adaptedClassName, true, EncJobClassLoader.Instance());
		   
			Object instance = clz.newInstance();
	
			clz.getMethod( methodname, 
					new Class[]{requestParametersClass==null?(requestParametersClass = classForName("asam.d.MCDRequestParameters")):requestParametersClass, 
								jobApiClass==null?(jobApiClass = classForName("asam.d.MCDJobApi")):jobApiClass, 
								logicalLinkClass==null?(logicalLinkClass = classForName("asam.d.MCDLogicalLink")):logicalLinkClass,
								flashJobClass==null?(flashJobClass = classForName("asam.d.MCDFlashJob")):flashJobClass, 
								dbFlashSessionClass==null?(dbFlashSessionClass = classForName("asam.d.MCDDbFlashSession")):dbFlashSessionClass} )
			.invoke(instance,
					new Object[]{runtimeParameters,
									jobApi,
				                    logicalLink,
								    flashJob,
								    session});
		}
		catch( InstantiationException e1 )
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			instantiationExceptionCode, instantiationExceptionDesc, 2051 );
			throw e1;
		}
		catch( IllegalAccessException e1 )
		{
			e1.printStackTrace();
			jobApi.createError( 53315, internalErrorDesc,
			illegalAccessExceptionCode, illegalAccessExceptionDesc, 2051 );
			throw e1;
		}
		catch( ClassNotFoundException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			classNotFoundExceptionCode, classNotFoundExceptionDesc, 2051 );
			throw e1;
		}
		catch( LinkageError e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc, 
			linkageErrorCode, linkageErrorDesc, 2051 );
			throw e1;
		}
		catch( NoSuchMethodException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			noSuchMethodExceptionCode, noSuchMethodExceptionDesc, 2051 );
			throw e1;
		}
		catch( NullPointerException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			nullPointerExceptionCode, nullPointerExceptionDesc, 2051 );
			throw e1;
		}
		catch(InvocationTargetException e1)
		{
	        e1.printStackTrace(); 
	        try {
		        MCDError mcdError = ((MCDException)e1.getCause()).getError();
	        	jobApi.createError(mcdError.getCode(), mcdError.getCodeDescription(), mcdError.getVendorCode(), mcdError.getVendorCodeDescription(), mcdError.getSeverity());
	        }catch (Exception e) {
	        	e1.printStackTrace();
				jobApi.createError( 53315, internalErrorDesc,
				invocationTargetExceptionCode, invocationTargetExceptionDesc, 2051 );
	        }
			throw e1;
		}
	}

	/**
	 * Execute flash job in un-encrypted mode
	 * 
	 * @param runtimeParameters runtime parameters of job
	 * @param jobApi job API
	 * @param logicalLink logical link
	 * @param flashJob flash job 
	 * @param session flash session
	 * @param progCode program code (jar or class name)
	 * @param entryPoint entry point
	 * @param jobPath job path
	 * @param jobProcessorPath job processor class path
	 * @throws Throwable
	 */
	public void executeFlashJob( MCDRequestParameters runtimeParameters, 
			MCDJobApi jobApi,
			MCDLogicalLink logicalLink, 
			MCDFlashJob flashJob,
			MCDDbFlashSession session,
			String progCode,
			String entryPoint,
            String jobPath,
		    String jobProcessorPath)  throws Throwable
	{
	    // Unencrypted counterpart of executeFlashJobEnc. It uses JobClassLoader, loads the jar by
	    // name, resolves every job class through Class.forName, and requires the same five
	    // parameter types.
	    Class requestParametersClass    = null;	    Class jobApiClass               = null;
	    Class logicalLinkClass          = null;	    Class flashJobClass = null;
	    Class dbFlashSessionClass       = null;
	    String methodname = "execute";
	    
		try
		{
			if (LogHelper.getInstance().isDebugEnabled())
			{		
				// log information
				buf.delete(0, buf.length());
		    	StringBuffer temp = new StringBuffer("");
	
				// logical link name
				try {
				    temp.append(logicalLink.getDbObject().getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("log link name: ");
				    buf.append(temp);
				    buf.append(", ");
				}
	
				// flash job name
				temp.delete(0, temp.length());
				try {
					temp.append(flashJob.getDbObject().getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("job name: ");
				    buf.append(temp);
				    buf.append(", ");
				}
	
				// flash session name
				temp.delete(0, temp.length());
				try {
					temp.append(session.getShortName());
				} catch (MCDException e) {}
				if (temp.length() > 0)
				{
				    buf.append("flash session: ");
				    buf.append(temp);
				    buf.append(", ");
				}
	
	    	    // prog. code, entry point
			    buf.append("prog code: ");
			    buf.append(progCode);
				buf.append(", entry point: ");
				buf.append(entryPoint);
				LogHelper.getInstance().getLogger().debug(buf.toString());
	
				// job path & job processor path
				buf.delete(0, buf.length());
				buf.append("job path: ");
				buf.append(jobPath);
				LogHelper.getInstance().getLogger().debug(buf.toString());
	
				buf.delete(0, buf.length());
				buf.append("job processor path: ");
				buf.append(jobProcessorPath);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			} // if (LogHelper.getInstance().isDebugEnabled()) {	
			
			// set current job path
		    JobClassLoader.Instance().setCurrentJobClassPath( jobPath );
			
			// set job processor path
			JobClassLoader.Instance().setCurrentJobProcessorClassPath( jobProcessorPath );
	        
		    // get class name 
			String className;
			// Example: progCode Flash.jar with entryPoint com.x.FlashJob loads the jar, then class
			// com.x.FlashJob, and calls its execute method with the flash job and the session.
			if (progCode.endsWith(".jar"))
			{
			    JobClassLoader.Instance().loadJar(progCode);
			    className = entryPoint;
			}
			else
			{
				className = progCode;
				
				if (0 < entryPoint.length())
					methodname = entryPoint;
			}
            
            String adaptedClassName = className;
	    	if (adaptedClassName.endsWith(".class"))
	        	adaptedClassName = adaptedClassName.substring( 0, adaptedClassName.length()- 6);
	    	if (LogHelper.getInstance().isDebugEnabled())
			{
				buf.delete(0, buf.length());
			    buf.append("adapted class name: ");
			    buf.append(adaptedClassName);
				LogHelper.getInstance().getLogger().debug(buf.toString());
			}
		    
			// initialize is true, so the job class's static initializers run here, before
			// newInstance creates the instance.
			Class clz = Class.forName( adaptedClassName, true, JobClassLoader.Instance());
			Object instance = clz.newInstance();
	
			clz.getMethod( methodname, 
					new Class[]{requestParametersClass==null?(requestParametersClass = classForName("asam.d.MCDRequestParameters")):requestParametersClass, 
								jobApiClass==null?(jobApiClass = classForName("asam.d.MCDJobApi")):jobApiClass, 
								logicalLinkClass==null?(logicalLinkClass = classForName("asam.d.MCDLogicalLink")):logicalLinkClass,
								flashJobClass==null?(flashJobClass = classForName("asam.d.MCDFlashJob")):flashJobClass, 
								dbFlashSessionClass==null?(dbFlashSessionClass = classForName("asam.d.MCDDbFlashSession")):dbFlashSessionClass} )
			.invoke(instance,
					new Object[]{runtimeParameters,
									jobApi,
				                    logicalLink,
								    flashJob,
								    session});
		}
		catch( InstantiationException e1 )
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			instantiationExceptionCode, instantiationExceptionDesc, 2051 );
			throw e1;
		}
		catch( IllegalAccessException e1 )
		{
			e1.printStackTrace();
			jobApi.createError( 53315, internalErrorDesc,
			illegalAccessExceptionCode, illegalAccessExceptionDesc, 2051 );
			throw e1;
		}
		catch( ClassNotFoundException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			classNotFoundExceptionCode, classNotFoundExceptionDesc, 2051 );
			throw e1;
		}
		catch( LinkageError e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc, 
			linkageErrorCode, linkageErrorDesc, 2051 );
			throw e1;
		}
		catch( NoSuchMethodException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			noSuchMethodExceptionCode, noSuchMethodExceptionDesc, 2051 );
			throw e1;
		}
		catch( NullPointerException e1 ) 
		{ 
			e1.printStackTrace(); 
			jobApi.createError( 53315, internalErrorDesc,
			nullPointerExceptionCode, nullPointerExceptionDesc, 2051 );
			throw e1;
		}
		catch(InvocationTargetException e1)
		{
	        e1.printStackTrace(); 
	        try {
		        // The values reported for a flash job's MCDException are exactly those its
		        // MCDError carries, so the job's own code and severity take the place of 53315 and
		        // 2051.
		        MCDError mcdError = ((MCDException)e1.getCause()).getError();
	        	jobApi.createError(mcdError.getCode(), mcdError.getCodeDescription(), mcdError.getVendorCode(), mcdError.getVendorCodeDescription(), mcdError.getSeverity());
	        }catch (Exception e) {
	        	e1.printStackTrace();
				jobApi.createError( 53315, internalErrorDesc,
				invocationTargetExceptionCode, invocationTargetExceptionDesc, 2051 );
	        }
			// If any createError call in these handlers throws, that exception propagates instead
			// of e1.
			throw e1;
		}
	}
	
	/**
	 * wrapper for Class.forName() that rethrows as NoClassDefFoundError
	 * 
	 * @param pName name of class to be loaded
	 * @return loaded class
	 */
	static private Class classForName(String pName){
      // Resolves the name with MCDJobProcessor's own defining loader, not the job loader, so the
      // asam.d types used in the getMethod lookups are the same types this class itself uses.
      try {
         return Class.forName(pName);
      } catch (ClassNotFoundException ex) {
         // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError that
         // carries the original exception as its cause. That is what allows this method to be
         // called inside the conditional expressions of getMethod. The cast is needed because
         // initCause returns Throwable. In the execute methods, the LinkageError handler then
         // reports this error with vendor code 6547.
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
      }
		
	}
		
}
