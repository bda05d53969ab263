package com.elsatia.execution;

import com.elsatia.component.CustomLibraryManager;
import com.elsatia.component.CustomLibraryRefreshMetaInfo;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerClassLoaderFactory;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.plugin.PluginManager;
import com.elsatia.container.plugin.ScriptPluginService;
import com.elsatia.execution.scripting.ExecutableScript;
import com.elsatia.execution.scripting.ScriptKey;
import com.elsatia.model.customlibrary.LibraryDeploymentType;
import com.elsatia.util.ClassUtil;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.SmallMap;
import com.elsatia.util.SystemUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.io.File;
import java.io.Reader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * The Class ScriptExecutorManager manages the script executors together with the script engines and
 * class loaders backing them. All scripts are executed using CompiledScript implementations or
 * the normal engine.eval method.
 * 
 */
public class ScriptExecutorManager
{

	private static final Logger LOG = LogUtil.getLogger(ScriptExecutorManager.class);
	
	/** Service name for getting the ClassLoaderFactory. */
	private static final String CL_SERVICE_NAME = "ScriptExecutorManagerClassLoaderFactory";
	
	/** The directory in user_lib that contains Custom Groovy and Javascript script resources. */
	private static final String SCRIPT_CL_DIR = "script";
	
	/** Service factory that creates
	 * class loader factory for this container.  */
	private static final ServiceRegistry.Factory CL_REGISTRY_FACTORY = new ServiceRegistry.Factory()
	{

		public String getServiceName()
		{
			return CL_SERVICE_NAME;
		}

		public Service create(Object context)
		{
			// The registry context is cast to AccountConfig, so it must be one; initialize also
			// registers the new factory for library refresh events.
			return new ClassLoaderFactory((AccountConfig)context).initialize();
		}	
		
	};
	
	/** The engine key under which the {@link ExecutableScript} is stored. */
	public static final String ELSATIA_SCRIPTKEY = "com.elsatia.scripting.constants.scriptkey";
	
	/** The access control context scripts are executed in. */
	public static final AccessControlContext SCRIPT_DOMAINS;
	
	static {
		// scripts run with the permissions the policy grants to a code source without location or certificates
		Policy policy = getSecurityPolicy();
		// A code source with no location and no certificates gets only the permissions the policy
		// grants to every code source, not those of any particular jar.
		CodeSource nullCodeSource = new CodeSource(null, (Certificate[])null);
		PermissionCollection perms = policy.getPermissions(nullCodeSource);
		ProtectionDomain domain = new ProtectionDomain(nullCodeSource, perms);
		// Passing this context to doPrivileged limits script code to the intersection of the
		// caller's permissions and this single domain's permissions.
		SCRIPT_DOMAINS = new AccessControlContext(new ProtectionDomain[]{domain});
	}
		
	/** The prefix used to transform a language name into a script
	 * language plugin. */
	private static final String PLUGIN_PREFIX = "SCRIPT_ENGINE_";
	
	/**
	 * Retrieves the security policy.
	 * 
	 * @return the security policy
	 */
	private static Policy getSecurityPolicy()
	{
		return AccessController.doPrivileged(new PrivilegedAction<Policy>()
		{
			@Override
			public Policy run()
			{
				return Policy.getPolicy();
			}
		});
	}
		
	/** The {@link SoftReference} cache of executors, keyed by script. 
	 */
	private final Map<ScriptKey, SoftReference<SimpleScriptExecutor>> _executors = new HashMap<>();
	
	/**
	 * The cached engines for the set of known languages. More info on the class loaders
	 * backing them can be found in the ClassLoaderFactory below or 
	 * {@link com.elsatia.container.config.ContainerClassLoaderFactory.ClassLoaderType#SCRIPT}.
	 */
	private final Map<String, EngineRef> _engines = SmallMap.create();
	
	
	/**
	 * Returns the executor controlling the specified script
	 * instance. This provides the capabilities for
	 * script execution across multiple styles of scripts
	 * (compiled and not compiled), and a quick way to
	 * grab the current version of the script or language, 
	 * as well as reset the values in the Bindings associated
	 * with the script instance itself.  
	 *
	 * @param executableScript the executable script
	 * @return the script executor
	 */
	public ScriptExecutor getScriptExecutor(ExecutableScript executableScript) {
		String languageName = executableScript.getLanguageName();
		ScriptKey key = executableScript.getScriptKey();
		// A soft reference may have been cleared by the collector, so a null from get means the
		// executor is rebuilt below.
		SoftReference<SimpleScriptExecutor> execRef = _executors.get(key);
		SimpleScriptExecutor executor = execRef != null ? execRef.get() : null;
		// Lazy initialize the executor
		if (executor == null) {
			// A blank script still gets a cached executor, one that reports the error instead of
			// running.
			if (executableScript.isBlank()) {
				executor = new InvalidScriptExecutor("The custom script to be executed is empty.");
			} else {
				// no script token is available here, so the check runs without one
				checkScriptPermissions(executableScript.getScript(), null);
				EngineRef eRef = getScriptEngine(languageName);
				// Engines that implement Compilable compile the script once per executor; all
				// others evaluate the script text on every execute.
				executor = eRef._engine instanceof Compilable ? new CompiledScriptExecutor(languageName, eRef,
						executableScript)
						: new SimpleScriptExecutor(languageName, eRef, executableScript);
			}
			// This also replaces a cleared reference for the key.
			_executors.put(key, new SoftReference<>(executor));
		}
		return executor;
	}
	
	/**
	 * Gets the script engine.
	 *
	 * @param languageName the language name
	 * @return the script engine
	 */
	private EngineRef getScriptEngine(String languageName) {
		// Entries are never removed from this map, so later executors for the same language share
		// the first EngineRef stored here.
		EngineRef eRef = _engines.get(languageName);
		if (eRef == null) {
			try {
				// Engine loading runs with this class's permissions rather than those of the
				// calling code when a security manager is active.
				if (SystemUtil.SECURITY_DISABLED) {
					eRef = getClassLoaderFactory().getScriptEngine(languageName);
				} else {
					eRef = AccessController.doPrivileged(new PrivilegedExceptionAction<EngineRef>() {

                        @Override
                        public EngineRef run() throws Exception {
                            return getClassLoaderFactory().getScriptEngine(languageName);
                        }
                    });
				}
			} catch (Exception e) {
				Throwable t = e;
				// Unwrap so the exception thrown by the engine lookup is reported, not the
				// privileged-action wrapper.
				if (e instanceof PrivilegedActionException) {
					t = e.getCause();
				}
			    throw new ExecutionException("Failed loading script engine " + languageName, t);
			}
			// Null means neither the engine manager nor a plugin could supply an engine for this
			// name.
			if (eRef != null) {
				_engines.put(languageName, eRef);
			} else {
				throw new ExecutionException("Could not create script engine for " + languageName + "!");
			}
		}
		return eRef;
	}
	
	/**
	 * checks the permissions of the script compared to the container accountID.
	 *
	 * @param script the script
	 * @param scriptToken the script token
	 */
	private static void checkScriptPermissions(String script, String scriptToken) {
		ExecutionContext executionContext = CurrentExecutionContext.get();
		ContainerConfig config = executionContext.getAccountConfig()
				.getContainerConfig();
		// The token check applies only when private code is disabled and the executing account is
		// not the container's own account; the token must then verify against the exact script
		// text.
		if (config.isDisablePrivateCode()) {
			if (!config.getContainerAccountId().equals(executionContext.getAccountConfig().getAccountId())) {
				if (!config.getCryptoContext().verify(scriptToken, script)) {
					throw new SecurityException("The private script cannot be executed on this atom. " + executionContext.toString());
				}
			}
		}
	}
	

	/**
	 * Builds the script class loader with the given parent loader.
	 *
	 * @param accountConfig the current account config
	 * @param factory the current factory
	 * @param parentLoader the parent loader
	 * @return the class loader
	 */
	private static ClassLoader buildScriptClassLoader(final AccountConfig accountConfig, 
			final ScriptEngineFactory factory, final ClassLoader parentLoader) {
		return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
				public ClassLoader run() {
					List<File> jars = new ArrayList<>();
					// Jars are collected from the script subdirectory of every user library
					// directory, in directory order.
					for (File userLibDir : accountConfig.getContainerConfig().getUserLibDirectories()) {
						addJars(new File(userLibDir, SCRIPT_CL_DIR), jars);
					}
					ClassLoader parent = parentLoader;
					// With no parent supplied, the engine factory's loader is used, or the account
					// config's loader when there is no factory.
					if (parent == null) {
						parent = factory != null ? factory.getClass().getClassLoader() : accountConfig.getClass().getClassLoader();
					}
					// With no script jars, no new loader is created and the parent itself is
					// returned.
					if (jars.isEmpty()) {
						return parent;
					} else {
						List<URL> urls = new ArrayList<>(jars.size());
						for (File jar : jars) {
							try {
								// A jar whose URL cannot be built is skipped with a warning; the
								// remaining jars are still loaded.
								urls.add(FileUtil.toURL(jar));
							} catch (Exception e) {
								LOG.log(Level.WARNING, "Unable to load file '" + jar + "', malformed URL.", e);
							}
						}
						return URLClassLoader.newInstance(urls.toArray(new URL[urls.size()]), parent);
					}
				}
		});
	}
	
	/**
	 * Initialize the jars to be loaded in the new classpath.
	 *
	 * @param dir the dir with jars
	 * @param jars the jars across all the directories
	 */
	private static void addJars(File dir, List<File> jars) {
		// A missing script directory adds nothing.
		if (!dir.exists()) {
			return;
		}
		// Only files accepted by the library manager's jar filter are added.
		jars.addAll(CollectionUtil.asList(dir.listFiles(CustomLibraryManager.getJarBlackListFileFilter(dir))));
	}
	
	/**
	 * Quick access to get the correct classloader factory.
	 *
	 * @return the class loader factory
	 */
	private static ClassLoaderFactory getClassLoaderFactory() {
		// One factory exists per account config, created on first use through the service
		// registry.
		return ClassLoaderFactory.getInstance(CurrentExecutionContext.get().getAccountConfig());
	}
	
	/**
	 * The Class SimpleScriptExecutor is a simple implementation of the ScriptExecutor 
	 * interface designed to properly execute script instances of all sorts. By
	 * default it simply evaluates the script every time the executor is invoked,
	 * and thus can be compatible with the non-compilable language like JavaScript. 
	 */
	private static class SimpleScriptExecutor implements ScriptExecutor
	{

		/** The name of the language. */
		private final String _languageName;

		/** The engine the script is backed by. */
		private final EngineRef _eRef;
		
		/** The owning script. */
		protected final ExecutableScript _executableScript;
		
		/**
		 * Instantiates a new simple script executor.
		 *
		 * @param languageName            the name of the scripting language
		 * @param eRef            the underlying script engine
		 * @param executableScript the executable script
		 */
		protected SimpleScriptExecutor(String languageName, EngineRef eRef, ExecutableScript executableScript)
		{
			super();
			_languageName = languageName;
			_eRef = eRef;
			_executableScript = executableScript;
		}

		/**
		 * Returns the underlying script as a compiled script instance.
		 * By default this implementation just evaluates the script using
		 * the eval(String) method of script engine avoiding compilation.
		 * This is done to ensure cross-language capability, allowing non-
		 * compilable languges (such as JavaScript) to remain functional. 
		 *
		 * @return the compiled script
		 */
		protected CompiledScript getCompiledScript() {
			return new CompiledScript() {
				
				public Object eval() throws ScriptException {
					return getEngine().eval(getScript());
				}
				
				public Object eval(Bindings bindings) throws ScriptException {
					return getEngine().eval(getScript(), bindings);
				}

				public Object eval(ScriptContext context) throws ScriptException {
					return getEngine().eval(getScript(), context);
				}

				public ScriptEngine getEngine() {
					return _eRef._engine;
				}
				
			};
		}
		
		/**
		 * Returns the name of the script language.
		 *
		 * @return the language
		 */
		protected String getLanguage() {
			return _languageName;
		}
		
		public boolean isLanguage(String languageName) {
			return ObjectUtil.equals(getLanguage(), languageName);
		}
		
		public ScriptEngine getEngine() {
			return _eRef._engine;
		}
		
		public boolean isScript(String script) {
			return ObjectUtil.equals(getScript(), script);
		}
		
		/**
		 * Returns the underlying script.
		 *
		 * @return the script
		 */
		protected String getScript() {
			return _executableScript.getScript();
		}
		
		public void execute()
		{
			boolean isNullClassloaderLoggingEnabled = CurrentExecutionContext.get().getAccountConfig()
					.getContainerConfig().isNullClassloaderLoggingEnabled();
			// Creating the exception records the current stack trace in the warning; it is not
			// thrown.
			if (isNullClassloaderLoggingEnabled && _eRef._loader == null) {
				LogUtil.warning(LOG, "Setting ClassLoader as null ", new Exception());
			}
			// The engine's loader is the context class loader only while the script runs and is
			// restored in finally.
			ClassLoader oldLoader = ClassUtil.pushContextClassLoader(_eRef._loader);
			try {
				if (SystemUtil.SECURITY_DISABLED) {
					getCompiledScript().eval();
				} else {
					// Scripts run inside SCRIPT_DOMAINS, so they hold only the permissions the
					// policy grants to a null code source.
					AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
						
						@Override
						public Object run() throws Exception {
							getCompiledScript().eval();
							return null;
						}
					}, SCRIPT_DOMAINS);
				}

			} catch (Exception e) {
				Throwable cause = e;
				if (e instanceof PrivilegedActionException) {
					cause = e.getCause();
				}
				String msg = cause.getMessage();
				// The script exception's own message usually wraps the cause's message, so the
				// cause is used for both message and chained cause.
				if (cause instanceof ScriptException) {
					ScriptException se = (ScriptException)cause;
					// use ScriptException's cause message and line in it
					if (se.getCause() != null) {
						cause = se.getCause();
						msg = cleanCauseMessage(msg, cause.getMessage(), se);
					}
				}
				throw new ExecutionException(msg, cause);
			} finally {
				if (isNullClassloaderLoggingEnabled && oldLoader == null) {
					LogUtil.warning(LOG, "Setting ClassLoader as null ", new Exception());
				}
				ClassUtil.restoreContextClassLoader(oldLoader);
			}
		}
		
		/**
		 * Clean cause message.
		 *
		 * @param msg the msg
		 * @param causeMsg the cause msg
		 * @param se the se
		 * @return the string
		 */
		private String cleanCauseMessage(String msg, String causeMsg, ScriptException se) {
			// Example: msg "javax.script.ScriptException: No such property: x", causeMsg "No such
			// property: x", no file name, line 3, column -1 gives "No such property: x (in groovy
			// script at 3)" for language groovy.
			if (msg != null && causeMsg != null && msg.endsWith(causeMsg)) {
				String fname = se.getFileName();
				if (fname == null) {
					fname = _languageName + " script";
				}
				msg = causeMsg + " (in " + fname;
				int num = se.getLineNumber();
				// -1 means unknown; a column is only appended when a line is known.
				if (num != -1) {
					msg += " at " + num;
					num = se.getColumnNumber();
					if (num != -1) {
						msg += ":" + num;
					}
				}
				msg += ")";
			}
			return msg;
		}
		
		public void reset()
		{
			// The engine is shared by every executor of the same language, so this clears
			// engine-scope values for all of them.
			getEngine().getBindings(ScriptContext.ENGINE_SCOPE).clear();
		}
		
	}
	
	/**
	 * The Class CompiledScriptExecutor that will compile and cache the script
	 * whenever possible.
	 */
	private static final class CompiledScriptExecutor extends SimpleScriptExecutor {

		/** The cached underlying compiled script. */
		private CompiledScript _compScript;
		
		/**
		 * Instantiates a new compiled script executor.
		 *
		 * @param languageName the language name
		 * @param eRef      the script engine
		 * @param executableScript the executable script
		 */
		private CompiledScriptExecutor(String languageName, EngineRef eRef, ExecutableScript executableScript) {
			super(languageName, eRef, executableScript);
		}

		/* (non-Javadoc)
		 * @see com.elsatia.execution.ScriptExecutorManager.SimpleScriptExecutor#getCompiledScript()
		 */
		@Override
		protected CompiledScript getCompiledScript() {
			// Compilation happens once; the result, including an evaluating fallback, is kept for
			// the executor's lifetime.
			if (_compScript == null) {
				Reader reader = null;
				try {
					reader = _executableScript.buildScriptAsReader();
					// The script is put into engine scope under ELSATIA_SCRIPTKEY before compiling,
					// so it can be looked up under that key while compile runs.
					getEngine().put(ELSATIA_SCRIPTKEY, _executableScript);
					_compScript = buildCompiledScript(reader);
				} catch (ScriptException e) {
					// Fallback to eval if something goes wrong here.
					_compScript = super.getCompiledScript();
					LogUtil.warning(CurrentExecutionContext.get().getBaseLogger(), "Script compilation failed, falling back to evaluated mode", e);
				} finally {
					// The reader is closed whether compilation succeeds or fails.
					IOUtil.closeQuietly(reader);
				}
			}
			return _compScript;
		}
		
		/**
		 * Builds the compiled script using the given reader.
		 *
		 * @param reader the reader
		 * @return the compiled script
		 * @throws ScriptException the script exception
		 */
		private CompiledScript buildCompiledScript(Reader reader) throws ScriptException {
			return ((Compilable)getEngine()).compile(reader);
		}
		
	}
	
	/**
	 * The Class InvalidScriptExecutor is designed to handle any invalid or incomplete
	 * scripts that will fail during the setup of the executor. Using this mechanism
	 * we can control the error messaging within the executors themselves.
	 */
	private static final class InvalidScriptExecutor extends SimpleScriptExecutor {

		/** The error message to display in the script executor. */
		private String _errorMessage;

		/**
		 * Instantiates a new invalid script executor with the given error message.
		 * 
		 * @param errorMessage the error message to display
		 */
		protected InvalidScriptExecutor(String errorMessage) {
			// This executor has no engine; its error message is raised through getEngine, execute
			// and reset.
			super("", null, ExecutableScript.INVALID_SCRIPT);
			_errorMessage = errorMessage;
		}
	
		/**
		 * Throw the underlying exception.
		 */
		@Override
		public ScriptEngine getEngine() {
			throw new ExecutionException(_errorMessage);
		}
	
		/**
		 * Throw the underlying exception.
		 */
		@Override
		public void execute() {
			reset();
		}
	
		/**
		 * Throw the underlying exception.
		 */
		@Override
		public void reset() {
			throw new ExecutionException(_errorMessage);
		}
		
	}

	/**
	 * The Class ClassLoaderFactory manages a set of class loaders backing the scripting engines
	 * as well as providing the engines themselves. It is designed to correctly handle the
	 * refresh call when the script libraries change. 
	 */
	public static final class ClassLoaderFactory implements Service, CustomLibraryManager.Listener {

		/** The account config for the current account we are working in. */
		private final AccountConfig _accountConfig;
		
		/** The current map of cached factory references, using a <= 75% load factor. */
		private final ConcurrentMap<String, FactoryRef> _factories = new ConcurrentHashMap<>(4, .75f, 4);
		
		/** The null factory ref for the global class loading. */
		private final FactoryRef _nullFactoryRef = new FactoryRef(null, null, null);
		
		/**
		 * The cached script engine manager. It is reset whenever the script libraries change.
		 */
		private volatile ScriptEngineManager _engineManager;
		
		/**
		 * Instantiates a new class loader factory for the given account.
		 *
		 * @param accountConfig the account config
		 */
		private ClassLoaderFactory(AccountConfig accountConfig) {
			_accountConfig = accountConfig;
		}
		
		/**
		 * Retrieves the singleton instance of the ClassLoaderFactory.
		 *
		 * @param accountConfig the account config
		 * @return the current class loader factory for this container
		 */
		public static ClassLoaderFactory getInstance(AccountConfig accountConfig) {
			return (ClassLoaderFactory)accountConfig.getService(CL_REGISTRY_FACTORY);
		}
		
		/**
		 * Registers this factory as listener for custom library refreshes.
		 *
		 * @return this factory
		 */
		private ClassLoaderFactory initialize() {
			CustomLibraryManager clMgr = CustomLibraryManager.getInstance(_accountConfig);
			// Without a library manager this factory never hears of refreshes and keeps its
			// loaders until stopped.
			if (clMgr != null) {
				clMgr.addListener(this);
			}
			return this;
		}
		
		/* (non-Javadoc)
		 * @see com.elsatia.util.management.Service#getName()
		 */
		
		public String getName() {
			return CL_SERVICE_NAME;
		}
		
		/* (non-Javadoc)
		 * @see com.elsatia.util.management.Service#stop()
		 */
		
		public void stop() {
			// After stop, loaders and the engine manager are rebuilt lazily and factories are
			// looked up again on the next request.
			_nullFactoryRef.reset();
			_engineManager = null;
			_factories.clear();
		}
		
		/**
		 * Retrieves the script engine corresponding to this ref for a given name.
		 *
		 * @param languageName the language name
		 * @return the script engine ref
		 */
		public EngineRef getScriptEngine(String languageName) {
			// A cached factory yields a fresh engine on each call, built under the factory's
			// current loader.
			FactoryRef fRef = _factories.get(languageName);
			if (fRef != null) {
				ClassLoader loader = fRef.getClassLoader();
				
				if (_accountConfig.getContainerConfig().isNullClassloaderLoggingEnabled() && loader == null) {
					LogUtil.warning(LOG,"Setting ClassLoader as null ",new Exception());
				}
				ClassLoader oldLoader = ClassUtil.pushContextClassLoader(loader);
				try {
					ScriptEngine engine = fRef.getFactory().getScriptEngine();
					// A null engine falls through to the lookups by name and by plugin.
					if (engine != null) {
						// Every engine from the same factory shares the global bindings captured
						// from the first engine.
						engine.setBindings(fRef.getGlobalBindings(), ScriptContext.GLOBAL_SCOPE);
						return new EngineRef(engine, loader);
					}
				}
				finally {
					if (_accountConfig.getContainerConfig().isNullClassloaderLoggingEnabled() && oldLoader == null) {
						LogUtil.warning(LOG,"Setting ClassLoader as null ",new Exception());
					}
					ClassUtil.restoreContextClassLoader(oldLoader);
				}
			}
			EngineRef eRef = getScriptEngineByName(languageName);
			if (eRef == null) {
				// if engine by name missing, try to grab plugin factory to load it
				eRef = getScriptEngineByPlugin(languageName);
			}
			return eRef;
		}
		
		/**
		 * Returns the script engine by using the currently known language and location, using
		 * the global parent class loader to create it.
		 *
		 * @param languageName the language name
		 * @return the script engine by name
		 */
		private EngineRef getScriptEngineByName(String languageName) {
			ClassLoader loader = _nullFactoryRef.getClassLoader();
			if (_accountConfig.getContainerConfig().isNullClassloaderLoggingEnabled() && loader == null) {
				LogUtil.warning(LOG,"Setting ClassLoader as null ",new Exception());
			}
			ClassLoader oldLoader = ClassUtil.pushContextClassLoader(loader);
			ScriptEngine engine = null;
			try {
				// Synchronizing guards lazy creation of the manager; a refresh may null the
				// volatile field at any time, so the local copy is used.
				synchronized (this) {
					ScriptEngineManager engineManager = _engineManager;
					if (engineManager == null) {
						engineManager = new ScriptEngineManager();
						_engineManager = engineManager;
					}
					engine = engineManager.getEngineByName(languageName);
				}
			} finally {
				if (_accountConfig.getContainerConfig().isNullClassloaderLoggingEnabled() && oldLoader == null) {
					LogUtil.warning(LOG,"Setting ClassLoader as null ",new Exception());
				}
				ClassUtil.restoreContextClassLoader(oldLoader);
			}
			return cacheFactory(languageName, engine, loader);
		}
		
		/**
		 * Returns a script engine accessed via the plugin manager.
		 *
		 * @param languageName the language name
		 * @return the script engine by plugin
		 */
		private EngineRef getScriptEngineByPlugin(String languageName) {
			// Example: language "groovy" maps to plugin SCRIPT_ENGINE_GROOVY; a name with no such
			// constant returns null instead of throwing.
			PluginManager.Plugin plugin = NumberUtil.toEnum(PluginManager.Plugin.class, PLUGIN_PREFIX + languageName.toUpperCase(), null);
			if (plugin == null) {
				return null;
			}
			ScriptPluginService scriptService = (ScriptPluginService)PluginManager.Lookup.getInstance(
					CurrentExecutionContext.get().getAccountConfig().getContainerConfig()).getPlugin(plugin,
					PluginManager.RetrievalMode.GET);
			if (scriptService == null) {
				return null;
			} 
			// Script jars are layered over the plugin's own loader, so plugin classes stay visible
			// to scripts.
			ClassLoader loader = buildScriptClassLoader(_accountConfig, null, 
					scriptService.getClassLoader());
			if (_accountConfig.getContainerConfig().isNullClassloaderLoggingEnabled() && loader == null) {
				LogUtil.warning(LOG,"Setting ClassLoader as null ",new Exception());
			}
			ClassLoader oldLoader = ClassUtil.pushContextClassLoader(loader);
			ScriptEngine engine = null;
			try {
				engine = scriptService.getScriptEngine();
			} finally {
				if (_accountConfig.getContainerConfig().isNullClassloaderLoggingEnabled() && oldLoader == null) {
					LogUtil.warning(LOG,"Setting ClassLoader as null ",new Exception());
				}
				ClassUtil.restoreContextClassLoader(oldLoader);
			}
			return cacheFactory(languageName, engine, loader);
		}
		
		/**
		 * Cache factory and return an EngineRef.
		 *
		 * @param languageName the language name
		 * @param engine the engine
		 * @param loader the loader
		 * @return the engine ref
		 */
		private EngineRef cacheFactory(String languageName, ScriptEngine engine, ClassLoader loader) {
			if (engine == null) {
				return null;
			}
			ScriptEngineFactory factory = engine.getFactory();
			if (factory != null) {
				// putIfAbsent keeps the first factory recorded for a language; a concurrent second
				// lookup does not replace it or its global bindings.
				_factories.putIfAbsent(languageName, new FactoryRef(factory, loader, engine.getBindings(ScriptContext.GLOBAL_SCOPE)));
			}
			return new EngineRef(engine, loader);
		}

		/* (non-Javadoc)
		 * @see com.elsatia.component.CustomLibraryManager.Listener#customLibraryRefreshed(com.elsatia.component.CustomLibraryRefreshMetaInfo)
		 */
		public void customLibraryRefreshed(CustomLibraryRefreshMetaInfo metaInfo) {
			// Only scripting library deployments matter; loaders are dropped so the next use
			// rebuilds them from the current jars, while factories and global bindings are kept.
			if (metaInfo.getDeploymentType() == LibraryDeploymentType.SCRIPTING) {
				_nullFactoryRef.reset();
				_engineManager = null;
				for (FactoryRef fRef : _factories.values()) {
					fRef.reset();
				}
			}
		}
		
		/**
		 * The Class FactoryRef.
		 */
		final class FactoryRef {
			
			/** The factory tied to this ref. */
			private final ScriptEngineFactory _factory;
			
			/** The associated loader. */
			private volatile ClassLoader _loader;
			
			/** The global bindings map for this engine. */
			private final Bindings _globalBindings;
			
			/**
			 * Instantiates a new factory ref.
			 *
			 * @param factory the factory
			 * @param loader the loader
			 * @param globalBindings the global bindings
			 */
			private FactoryRef(ScriptEngineFactory factory, ClassLoader loader, Bindings globalBindings) {
				_factory = factory;
				_loader = loader;
				_globalBindings = globalBindings;
			}
			
			/**
			 * Returns the script engine factory.
			 *
			 * @return the factory
			 */
			public ScriptEngineFactory getFactory() {
				return _factory;
			}
			
			/**
			 * Returns the global bindings.
			 *
			 * @return the global bindings
			 */
			public Bindings getGlobalBindings() {
				return _globalBindings;
			}
			
			/**
			 * Returns the class loader associated with this ref.
			 *
			 * @return the class loader
			 */
			public ClassLoader getClassLoader() {
				// Double-checked locking on the volatile field builds the loader at most once per
				// reset, even under concurrent calls.
				ClassLoader loader = _loader;
				if (loader == null) {
					synchronized(this) {
						loader = _loader;
						if (loader == null) {
							// The container factory creates the SCRIPT loader and supplies the
							// parent passed to the callback.
							loader = _accountConfig.getContainerConfig().getClassLoaderFactory().createClassLoader(
									ContainerClassLoaderFactory.ClassLoaderType.SCRIPT,
									parent -> ScriptExecutorManager.buildScriptClassLoader(_accountConfig, _factory, parent));
							_loader = loader;
						}
					}
				}
				return loader;
			}
			
			/**
			 * Resets the class loader forcing it to rebuild on next call to get.
			 */
			public void reset() {
				_loader = null;
			}
			
		}
		
	}
	
	/**
	 * The Class EngineRef is a holder for the engine itself, as well as the
	 * class loader backing it, which might not be the actual class loader
	 * associated with the engine instance.
	 */
	private static final class EngineRef {

		/** The engine itself. */
		final ScriptEngine _engine;
		
		/** The class loader of the engine. */
		final ClassLoader _loader;

		/**
		 * Instantiates a new engine ref.
		 *
		 * @param engine the engine
		 * @param loader the loader
		 */
		private EngineRef(ScriptEngine engine, ClassLoader loader) {
			_engine = engine;
			_loader = loader;
		}
		
	}
	
}
