/*
 * Finds and loads the native MCD libraries so their JNI bindings can be used. On Windows, loadDLLs
 * asks getOsKind for the platform. determineDLLPath then searches a home property directory, the
 * working directory and each PATH entry, with determineMCDKernel classifying each directory by the
 * marker DLL it holds. The resulting libKind picks a fixed list of DLLs, which System.load loads
 * in dependency order from libPath. On other systems it tries three library base names in turn
 * through loadLinuxLibrary, with the home directory put in front of java.library.path for the
 * duration. All state is held in static fields shared by these methods, and the single public
 * entry point is synchronized.
 */
package asam.helper;

import de.dsa.log4j.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Class for loading MCD libraries at runtime.
 * 
 */
public final class LibLoader 
{
  /**
   * Scratch buffer reused for every log message built here. Each user clears it with delete(0,
   * length) before appending, so no text from an earlier message carries into the next.
   */
  private static StringBuffer buf = new StringBuffer();
  
  /**
   * The constructor is private because the class is used only through its static loadDLLs.
   */
  private LibLoader()
  {
  }
  
  /**
   * Values for libKind; UNDEF also marks osKind as not yet determined. determineMCDKernel picks
   * one of the other six, and loadDLLs switches on it to choose which DLL list to load.
   */
  private static final int UNDEF       = 0;
  private static final int DEBUG_A     = 1;  // VC7.1 debug version
  private static final int RELEASE_A   = 2;  // VC7.1 release version
  private static final int DEBUG_B_32  = 3;  // VC12.0 32 bit debug version
  private static final int RELEASE_B_32= 4;  // VC12.0 32 bit release version
  private static final int DEBUG_B_64  = 5;  // VC12.0 64 bit debug version
  private static final int RELEASE_B_64= 6;  // VC12.0 64 bit release version
  
  /**
   * Values for osKind, set by determineSystem.
   */
  private static final int WINDOWS = 1;
  private static final int LINUX   = 2;
  
  private static final String OS_NAME_KEY         = "os.name";
  private static final String LIBRARY_PATH_KEY    = "java.library.path";
  private static final String PATH_SEPARATOR_KEY  = "path.separator";
  private static final String WINDOWS_PREFIX      = "Windows";
  /**
   * Base names passed to loadLinuxLibrary, which maps them to platform file names; appending "D"
   * to the first gives the name tried first.
   */
  private static final String PRODIS_MCD_LIB      = "prodismcd";
  private static final String MCD_KERNEL_LIB      = "mcdkernel";
  
  /**
   * Directory the Windows DLLs are loaded from. determineDLLPath sets it only when a search
   * succeeds, and once it is non-empty later loadDLLs calls skip the search.
   */
  private static String libPath = null;
  
  /**
   * Reset to UNDEF at the start of each search and set by determineMCDKernel when a directory
   * matches.
   */
  private static int libKind = UNDEF;
  /**
   * Computed lazily by getOsKind.
   */
  private static int osKind  = UNDEF;
  /**
   * Set only after a Windows branch has loaded its whole list; the Linux branch never sets it, so
   * there each call repeats the load attempts.
   */
  private static boolean loadedDlls = false;

  private static void setKind(int kind)
  {
    libKind = kind;
  }
  
  private static int getKind()
  {
    return libKind;
  }
  
  /**
   * Maps os.name to one of two kinds. A name starting with "Windows" gives WINDOWS; any other
   * name, for example "Mac OS X", gives LINUX and takes the Linux branch of loadDLLs.
   */
  private static void determineSystem()
  {
    String osName = System.getProperty(OS_NAME_KEY);
    
    // The message is built only when debug logging is on; the same guard precedes most log calls
    // in this class.
    if ( LogHelper.getInstance().isDebugEnabled() )
    {
      buf.delete(0, buf.length());
      buf.append("operating system: ");
      buf.append(osName);
      LogHelper.getInstance().getLogger().debug( buf.toString() );
    }

    if ( osName.startsWith(WINDOWS_PREFIX) )
    {
      osKind = WINDOWS;
    }
    else
    {
      osKind = LINUX;
    }
  }
  
  /**
   * Classifies a directory by probing for marker DLLs in a fixed order, with three debug markers
   * first and then the release markers, and stops at the first hit. On a hit it sets libKind and
   * returns true; otherwise it leaves libKind untouched and returns false. Paths are joined with a
   * backslash, so only Windows directories are meaningful here.
   */
  private static boolean determineMCDKernel(String libPath)
  {
    boolean retVal = false;
    File file = new File( libPath + "\\AsamDsaJniD.dll");
    if ( file.exists() )
    {
      setKind(DEBUG_A);
      retVal = true;
    }
    else
    {
      file = new File( libPath + "\\McdKernelJni_vc120D.dll");
      if ( file.exists() )
      {
        setKind( DEBUG_B_32 );
        retVal = true;
      }
      else
      {
        // check 64bit debug
        file = new File( libPath + "\\McdKernelJni_vc120_64D.dll");
        if ( file.exists() )
        {
          setKind( DEBUG_B_64 );
          retVal = true;
        }
        else
        {
          // AsamDsaJniR.dll alone does not tell the two release kinds apart, so a second probe for
          // the boost_chrono DLL decides. A directory holding both files gives RELEASE_B_32, and
          // one holding only AsamDsaJniR.dll gives RELEASE_A; either way the directory counts as
          // found.
          file = new File( libPath + "\\AsamDsaJniR.dll");
          if ( file.exists() )
          {
            file = new File( libPath + "\\boost_chrono-vc120-mt-1_57.dll");
            if ( file.exists() )
            {
              setKind( RELEASE_B_32 );
            }
            else
            {
              setKind( RELEASE_A );
            }
            retVal = true;
          }
          else
          {
            // Checked last, so a directory that also holds any earlier marker is classified by
            // that earlier one.
            file = new File( libPath + "\\McdKernelJni_vc120_64.dll");
            if ( file.exists() )
            {
              setKind( RELEASE_B_64 );
              retVal = true;
            }
          }
        }
      }
    }
    
    return retVal;
  }

  /**
   * Determines the operating system on first use and caches it in osKind; later calls return the
   * cached value without reading os.name again.
   */
  private static int getOsKind()
  {
    if ( UNDEF == osKind )
    {
      determineSystem();
    }
    return osKind;
  }

  /**
   * Searches the home system property, then user.dir, then each Windows PATH entry, and stops at
   * the first directory determineMCDKernel accepts. On success libPath gets that directory and
   * libKind its kind. On failure libKind stays UNDEF, which makes loadDLLs throw.
   */
  private static void determineDLLPath()
  {

    String filename = null;
    boolean found = false;
    // The reset keeps a kind from an earlier search from surviving into this one; the PATH loop
    // below also relies on UNDEF to keep going.
    libKind = UNDEF;
    
    // check for VW(PRODIS)_MCD_HOME
    boolean prodis = false;
    // The first home property wins, and the second is read only when the first is unset. The
    // prodis flag only picks the wording of the debug message, and it is true even when neither
    // property is set.
    String mcd_home = System.getProperty("VW_MCD_HOME");
    if ( null == mcd_home )
    {
      mcd_home = System.getProperty("PRODIS_MCD_HOME");
      prodis = true;
    }
    if ( null != mcd_home )
    {
      // user defined MCD home-path has got prioritiy
      if ( LogHelper.getInstance().isDebugEnabled() )
      {
        buf.delete(0, buf.length());
        if (prodis)
        {
          buf.append("LibLoader: searching for MCD libraries in PRODIS_MCD_HOME: ");
        }
        else
        {
          buf.append("LibLoader: searching for MCD libraries in VW_MCD_HOME: ");
        }
        buf.append( mcd_home );
        LogHelper.getInstance().getLogger().debug( buf.toString() );
      }
      // filename tracks the directory last probed, so after a successful search it holds the
      // directory that matched.
      filename = mcd_home;
      found = determineMCDKernel(mcd_home);
    }
    
    if ( !found )
    {
      // Reached when no home property is set or its directory held no marker DLL.
      filename = System.getProperty("user.dir");
      if ( null != filename )
      {
        // now check in current working directory
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          buf.delete(0, buf.length());
          buf.append("LibLoader: searching for MCD libraries in user.dir: ");
          buf.append( filename );
          LogHelper.getInstance().getLogger().debug( buf.toString() );
        }
        found = determineMCDKernel(filename);
      }
    }
    
    if ( !found )
    {
      try 
      {
        // The PATH is obtained by running an echo through cmd, and only the first line of its
        // output is read.
        Process p = Runtime.getRuntime().exec("cmd /c echo %PATH%");
      
        BufferedReader reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
      
        String path = null;
        if (null != reader)
        {
          path = reader.readLine();
          reader.close();
        }
        // The process's other streams are closed and the process destroyed, so no child process or
        // pipe handle outlives the read.
        p.getOutputStream().close();
        p.getErrorStream().close();
        p.destroy();
      
        if (null != path) 
        {
          // Delimeter is a system property
          String pathDelimiter = File.pathSeparator;

          // Get the tokens
          StringTokenizer st = new StringTokenizer (path, pathDelimiter);

          // Now iterate over the tokens
          while (st.hasMoreTokens() && getKind() == UNDEF) 
          {
            filename = st.nextToken();
            if ( LogHelper.getInstance().isDebugEnabled() )
            {
              buf.delete(0, buf.length());
              buf.append("LibLoader: searching for MCD libraries in ");
              buf.append( filename );
              LogHelper.getInstance().getLogger().debug( buf.toString() );
            }
            found = determineMCDKernel(filename);
            if ( found )
            {
              break;
            }
          }
        }
      }
      catch (IOException e) 
      {
        // An IOException from starting the shell or reading its output ends the PATH search. It is
        // logged, not rethrown, so found stays false and loadDLLs then reports that no libraries
        // were found.
        if (LogHelper.getInstance().isErrorEnabled()) 
        {
          StringBuffer tmpBuf = new StringBuffer();
          tmpBuf.append( "caught IOException (MCDSystemImp): ");
          tmpBuf.append( e.getMessage() );
          LogHelper.getInstance().getLogger().error( tmpBuf.toString() );
        }
      }
    }
    
    // Only a successful probe sets libPath, so after a failed search it stays null or empty and
    // the next loadDLLs call searches again.
    if ( found )
    {
      libPath = filename;
    }
  }
  
  /**
   * Loads a library from the MCD home directory when it is there, else from java.library.path.
   */
  private static void loadLinuxLibrary(String home, String name)
  {
    // When home is null, new File(null, name) names just a relative file, and the null check below
    // sends that case to System.loadLibrary. Example: home "/opt/mcd" and name "prodismcd" on
    // Linux give "/opt/mcd/libprodismcd.so", which is loaded by absolute path if it is a regular
    // file.
    File file = new File(home, System.mapLibraryName(name));
    if ( null != home && file.isFile() )
    {
      System.load( file.getAbsolutePath() );
    }
    else
    {
      // loadLibrary searches by name and throws UnsatisfiedLinkError when nothing matches; the
      // caller's fallback chain catches that.
      System.loadLibrary( name );
    }
  }

  /**
   * Loads the MCD libraries and the libraries they depend on, in dependency order.
   * @throws Throwable if the MCD libraries cannot be found or loaded
   */
  public synchronized static void loadDLLs() throws Throwable
  {
    // Once a Windows load has completed, further calls return at once; synchronized keeps two
    // threads from searching or loading at the same time.
    if ( loadedDlls )
    {
      return;
    }
    if ( WINDOWS == getOsKind() )
    {
      // A directory found by an earlier call is reused, for example after a load failed part-way,
      // and the search is skipped. libKind then still holds the kind from that earlier search.
      if ( null == libPath || libPath.equals("") )
      {
        determineDLLPath();
      }
      
      // Logged only when the search produced both a directory and a kind.
      if ( ( (null != libPath) && (UNDEF != getKind()) ) && LogHelper.getInstance().isDebugEnabled() )
      {
        buf.delete(0, buf.length());
        buf.append("LibLoader: loading MCD libraries from ");
        buf.append( libPath );
        LogHelper.getInstance().getLogger().debug( buf.toString() );        
      }
      
      // This local shadows the field of the same name for the rest of the method.
      int libKind = getKind();

      // Each branch loads its DLLs one by one in a fixed order, dependencies first. Any
      // System.load failure that the branch does not catch throws UnsatisfiedLinkError out of
      // loadDLLs and leaves loadedDlls false, while the DLLs already loaded stay in the process.
      if ( DEBUG_A == libKind )
      {        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("LibLoader: Debug Version (VC7.1)");          
        }

        // load the debug versions
        
        System.load( libPath + "\\boost_thread-vc71-mt-gd-1_43.dll" );
        System.load( libPath + "\\ProdisMcdKernelD.dll" );

        System.load( libPath + "\\AsamDsaJniD.dll" );

        System.load( libPath + "\\AsamRuntimeUnitConversionD.dll" );
        System.load( libPath + "\\AsamRuntimeUnitConversionJniD.dll" );
      }
      else if ( DEBUG_B_32 == libKind )
      {
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("LibLoader: Debug Version (VC12.0 / 32 bit)");          
        }

        // The three boost DLLs come before the kernel, and the kernel before its JNI wrapper.
        System.load( libPath + "\\boost_system-vc120-mt-gd-1_57.dll" );
        System.load( libPath + "\\boost_chrono-vc120-mt-gd-1_57.dll" );
        System.load( libPath + "\\boost_thread-vc120-mt-gd-1_57.dll" );

        System.load( libPath + "\\McdKernel_vc120D.dll" );
        System.load( libPath + "\\McdKernelJni_vc120D.dll" );

        System.load( libPath + "\\McdKernelUnitConversion_vc120D.dll" );
        System.load( libPath + "\\McdKernelUnitConversionJni_vc120D.dll" );
      }
      else if ( DEBUG_B_64 == libKind )
      {        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("LibLoader: Debug Version (VC12.0 / 64 bit)");          
        }

        // Only this branch loads libeay32.dll without a fallback, so a missing local copy stops
        // the load here. The 64-bit release branch loads it inside a catch instead.
        System.load( libPath + "\\libeay32.dll" );
        
        System.load( libPath + "\\boost_system-vc120-mt-gd-1_57.dll" );
        System.load( libPath + "\\boost_chrono-vc120-mt-gd-1_57.dll" );
        System.load( libPath + "\\boost_thread-vc120-mt-gd-1_57.dll" );

        System.load( libPath + "\\McdKernel_vc120_64D.dll" );        
        System.load( libPath + "\\McdKernelJni_vc120_64D.dll" );

        System.load( libPath + "\\McdKernelUnitConversion_vc120_64D.dll" );
        System.load( libPath + "\\McdKernelUnitConversionJni_vc120_64D.dll" );
      }
      else if ( RELEASE_A == libKind )
      {        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("LibLoader: Release Version  (VC7.1)");          
        }
        
        // try to load a local copy of the C++ 7.1 runtime DLLs;
        // otherwise they have to be found via the global search path
        try
        {
          // If msvcr71.dll loads but msvcp71.dll fails, the first stays loaded. Either failure
          // only produces a warning, and loading continues with the boost DLL.
          System.load( libPath + "\\msvcr71.dll" );  
          System.load( libPath + "\\msvcp71.dll" );
        }
        catch ( java.lang.UnsatisfiedLinkError e )
        {
          if (LogHelper.getInstance().isWarnEnabled()) 
          {
            buf.delete(0, buf.length());
            buf.append("Could not load C++ runtime environment DLLs msvcr71.dll and msvcp71.dll. ");
            buf.append("They have to be found via global search path!");
            LogHelper.getInstance().getLogger().warn( buf.toString() );
            LogHelper.getInstance().getLogger().warn( e.getLocalizedMessage() );
          }                  
        }
        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load boost_thread-vc71-mt-1_43.dll");          
        }
        System.load( libPath + "\\boost_thread-vc71-mt-1_43.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load ProdisMcdKernelR.dll");          
        }
        System.load( libPath + "\\ProdisMcdKernelR.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load AsamDsaJniR.dll");          
        }
        System.load( libPath + "\\AsamDsaJniR.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load AsamRuntimeUnitConversionR.dll");          
        }
        System.load( libPath + "\\AsamRuntimeUnitConversionR.dll" );
        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load AsamRuntimeUnitConversionJniR.dll");          
        }
        System.load( libPath + "\\AsamRuntimeUnitConversionJniR.dll" );
      }
      else if ( RELEASE_B_32 == libKind )
      {        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("LibLoader: Release Version  (VC12.0)");          
        }
        
        // try to load a local copy of the C++ 12.0 runtime DLLs;
        // otherwise they have to be found via the global search path
        try
        {
          // The same optional step as in the RELEASE_A branch, using the msvcr120/msvcp120 pair.
          System.load( libPath + "\\msvcr120.dll" );  
          System.load( libPath + "\\msvcp120.dll" );
        }
        catch ( java.lang.UnsatisfiedLinkError e )
        {
          if (LogHelper.getInstance().isWarnEnabled()) 
          {
            buf.delete(0, buf.length());
            buf.append("Could not load C++ runtime environment DLLs msvcr120.dll and msvcp120.dll. ");
            buf.append("They have to be found via global search path!");
            LogHelper.getInstance().getLogger().warn( buf.toString() );
            LogHelper.getInstance().getLogger().warn( e.getLocalizedMessage() );
          }                  
        }
        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load boost_system-vc120-mt-1_57.dll");          
        }
        // From here on every load is mandatory, and a failure throws out of loadDLLs.
        System.load( libPath + "\\boost_system-vc120-mt-1_57.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load boost_chrono-vc120-mt-1_57.dll");          
        }
        System.load( libPath + "\\boost_chrono-vc120-mt-1_57.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load boost_thread-vc120-mt-1_57.dll");          
        }
        System.load( libPath + "\\boost_thread-vc120-mt-1_57.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load ProdisMcdKernelR.dll");          
        }
        // This kind loads the ProdisMcdKernelR and AsamDsaJniR file names of RELEASE_A rather than
        // the McdKernel names of the other VC12.0 kinds, matching the marker determineMCDKernel
        // probed for.
        System.load( libPath + "\\ProdisMcdKernelR.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load AsamDsaJniR.dll");          
        }
        System.load( libPath + "\\AsamDsaJniR.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load AsamRuntimeUnitConversionR.dll");          
        }
        System.load( libPath + "\\AsamRuntimeUnitConversionR.dll" );
        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load AsamRuntimeUnitConversionJniR.dll");          
        }
        System.load( libPath + "\\AsamRuntimeUnitConversionJniR.dll" );
      }
      else if ( RELEASE_B_64 == libKind )
      {
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("LibLoader: Release Version  (VC12.0)");          
        }
        
        // try to load a local copy of the C++ 12.0 runtime DLLs;
        // otherwise they have to be found via the global search path
        try
        {
          System.load( libPath + "\\msvcr120.dll" );  
          System.load( libPath + "\\msvcp120.dll" );
        }
        catch ( java.lang.UnsatisfiedLinkError e )
        {
          if (LogHelper.getInstance().isWarnEnabled()) 
          {
            buf.delete(0, buf.length());
            buf.append("Could not load C++ runtime environment DLLs msvcr120.dll and msvcp120.dll. ");
            buf.append("They have to be found via global search path!");
            LogHelper.getInstance().getLogger().warn( buf.toString() );
            LogHelper.getInstance().getLogger().warn( e.getLocalizedMessage() );
          }                  
        }

        // Unlike the DEBUG_B_64 branch, this branch tolerates a missing local libeay32.dll and
        // only logs a warning.
        try
        {
          System.load( libPath + "\\libeay32.dll" );
        }
        catch ( java.lang.UnsatisfiedLinkError e )
        {
          if (LogHelper.getInstance().isWarnEnabled()) 
          {
            buf.delete(0, buf.length());
            buf.append("Could not load libeay32.dll. ");
            buf.append("It has to be found via global search path!");
            LogHelper.getInstance().getLogger().warn( buf.toString() );
            LogHelper.getInstance().getLogger().warn( e.getLocalizedMessage() );
          }                            
        }
        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load boost_system-vc120-mt-1_57.dll");          
        }
        System.load( libPath + "\\boost_system-vc120-mt-1_57.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load boost_chrono-vc120-mt-1_57.dll");          
        }
        System.load( libPath + "\\boost_chrono-vc120-mt-1_57.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load boost_thread-vc120-mt-1_57.dll");          
        }
        System.load( libPath + "\\boost_thread-vc120-mt-1_57.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load McdKernel_vc120_64.dll");          
        }
        // The kernel, then its JNI wrapper, then unit conversion and its JNI wrapper: the same
        // sequence as the other VC12.0 kinds.
        System.load( libPath + "\\McdKernel_vc120_64.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load McdKernelJni_vc120_64.dll");          
        }
        System.load( libPath + "\\McdKernelJni_vc120_64.dll" );

        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load McdKernelUnitConversion_vc120_64.dll");          
        }
        System.load( libPath + "\\McdKernelUnitConversion_vc120_64.dll" );
        
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          LogHelper.getInstance().getLogger().debug("load McdKernelConversionJni_vc120_64.dll");          
        }
        System.load( libPath + "\\McdKernelUnitConversionJni_vc120_64.dll" );
        
      }
      else
      {        
        // Reached when the search found nothing, so libKind is UNDEF. The error is logged at any
        // log level and thrown as a checked Exception, which the throws Throwable clause permits.
        // loadedDlls stays false, so a later call searches again.
        LogHelper.getInstance().getLogger().error("LibLoader: MCD libraries not found");
        throw new Exception("MCD libraries not found");
      }

      // Set only after every mandatory load in the chosen branch has succeeded.
      loadedDlls = true;
    }
    else  // LINUX
    {
      // Uses the same priority between the two home properties as the Windows search.
      String home = System.getProperty("VW_MCD_HOME");
      if (null == home) 
      {
        home = System.getProperty("PRODIS_MCD_HOME");
      }
      
      // Saved so the finally block can put back the original library path.
      String oldVal = System.getProperty( LIBRARY_PATH_KEY );

      // The home directory is put in front of the existing library path. The JVM reads that path
      // only at start, so loadLinuxLibrary loads a library found in home by its full path.
      if ( null != home )
      {
        // add VW(PRODIS)_MCD_HOME to library path
        String newVal = home + System.getProperty(PATH_SEPARATOR_KEY) + oldVal;
        if ( LogHelper.getInstance().isDebugEnabled() )
        {
          buf.delete(0, buf.length());
          buf.append("VW(PRODIS)_MCD_HOME + library path: ");
          buf.append(newVal);
          LogHelper.getInstance().getLogger().debug( buf.toString() );
        }
        System.setProperty(LIBRARY_PATH_KEY, newVal);
      }

      // Fallback order: prodismcdD, then prodismcd, then mcdkernel. loadLinuxLibrary maps each
      // name to the platform file name, for example libprodismcd.so. Errors from the first two
      // attempts are dropped. Only the error from the mcdkernel attempt is logged and rethrown.
      try 
      { 
        // first try to load debug version
        loadLinuxLibrary( home, PRODIS_MCD_LIB + "D" ); 
      }
      catch (UnsatisfiedLinkError|SecurityException e) 
      {
        // Reached when the debug library is missing or its load is refused; the release base name
        // is tried next.
        try
        {
          // load release version
          loadLinuxLibrary( home, PRODIS_MCD_LIB ); 
        }
        catch (UnsatisfiedLinkError|SecurityException e2) 
        { 
          // The last attempt uses the mcdkernel base name. Its two failure types are caught
          // separately so that each gets its own log text.
          try
          {
            // try the mcdkernel lib
            loadLinuxLibrary( home, MCD_KERNEL_LIB ); 
          }
          catch (UnsatisfiedLinkError e3) 
          {
            // nothing could be loaded: log and rethrow the last exception
            if (LogHelper.getInstance().isErrorEnabled()) 
            {
              // The library path logged here still has the home prefix, because the finally block
              // restores it only afterwards.
              buf.delete(0, buf.length());
              buf.append("Could not load MCD library: ");
              buf.append( PRODIS_MCD_LIB );
              LogHelper.getInstance().getLogger().error( buf.toString() );
              LogHelper.getInstance().getLogger().error( e3.getLocalizedMessage() );
              LogHelper.getInstance().getLogger().error( System.getProperty( LIBRARY_PATH_KEY ) );
            }
            throw e3; 
          }
          catch (SecurityException e3) 
          { 
            // Logged without a level check, unlike the UnsatisfiedLinkError case.
            LogHelper.getInstance().getLogger().error( "You may not load the MCD library." );
            LogHelper.getInstance().getLogger().error( e3.getLocalizedMessage() );
            throw e3; 
          }
        }
      }
      finally
      {
        // Runs both on success and when an error is rethrown, putting back the value saved before
        // the home prefix was added.
        System.setProperty(LIBRARY_PATH_KEY, oldVal);
      }
    }
  }
}
