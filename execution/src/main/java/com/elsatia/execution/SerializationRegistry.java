package com.elsatia.execution;

import com.elsatia.restlet.resource.SerializableRepresentation;
import com.elsatia.util.ClassUtil;
import com.elsatia.util.CleansingObjectOutputStream;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.resource.Representation;

/**
 * Manages known classes for serialization.
 * 
 * <p>
 * 
 * <b>Caveats</b>:
 * <ul>
 * <li>Changing existing class codes breaks compatibility - new classes must only be appended!
 * </ul>
 */
public final class SerializationRegistry {

    private static final Logger LOG = Logger.getLogger("com.elsatia.execution");

    private static final List<String> CODE_TO_CLASS = new ArrayList<String>();
    private static final Map<String, Integer> CLASS_TO_CODE = new HashMap<String, Integer>();
    private static final byte OTHER_CLASS = 0;
    private static final Map<String, Class<?>> PRIM_CLASSES;

    static {
        register(1, "java.util.ArrayList");
        register(2, "java.util.HashMap");
        register(3, "java.lang.Number");
        register(4, "java.lang.Integer");
        register(5, "java.lang.Long");
        register(6, "java.util.LinkedList");
        register(7, "java.lang.Enum");
        register(8, "java.util.Hashtable");
        register(9, "java.util.Properties");
        register(10, "java.io.File");
        register(11, "java.util.HashSet");
        register(12, "java.util.LinkedHashMap");
        register(13, "java.lang.Double");
        register(14, "java.lang.Float");
        register(15, "java.math.BigInteger");
        register(16, "java.math.BigDecimal");
        register(17, "java.lang.Boolean");
        register(18, "java.lang.Throwable");
        register(19, "java.lang.Exception");

        register(20, "com.elsatia.store.persist.DataType");
        register(21, "com.elsatia.execution.ExecutionTaskConfig");
        register(22, "com.elsatia.execution.DistributionMode");
        register(23, "com.elsatia.execution.ExecutionMode");
        register(24, "com.elsatia.execution.RerunMode");
        register(25, "com.elsatia.execution.ExecutionTaskConfig$Source");
        register(26, "com.elsatia.store.DataStoreId");
        register(27, "com.elsatia.execution.Workload");
        register(28, "com.elsatia.execution.ExecutionResponse");
        register(29, "com.elsatia.execution.forker.LightweightExecutionResponse");
        register(30, "com.elsatia.process.util.ProcessResult");
        register(31, "com.elsatia.execution.ExecutionRecord$Status");
        register(32, "com.elsatia.container.config.PersistenceConfigType");
        register(33, "com.elsatia.container.config.SimplePersistenceConfig");
        register(34, "com.elsatia.store.persist.MemoryPersistence$StoreData");
        register(35, "com.elsatia.process.origdoc.ProcessDocumentCache$CacheSerialForm");
        register(36, "com.elsatia.store.db.BigMap$SerialForm");
        register(37, "com.elsatia.store.impl.PartialReadStoreImpl$PartialDataStoreId");
        register(38, "com.elsatia.store.impl.MultiReadStoreImpl$MultiDataStoreId");
        register(39, "com.elsatia.store.impl.SingleReadStoreImpl$SingleDataStoreId");
        register(40, "com.elsatia.process.util.SelectiveReadStore$SelectiveDataStoreId");
        register(41, "com.elsatia.process.util.FiberStartData");
        register(42, "com.elsatia.process.util.PassthroughStartData");
        register(43, "com.elsatia.model.platform.RerunDocuments");
        register(44, "com.elsatia.model.platform.RerunDocument");
        register(45, "com.elsatia.model.process.ConnectorAction$Parameters");
        register(46, "com.elsatia.model.process.Parameter");
        register(47, "com.elsatia.model.process.ParameterType");
        register(48, "com.elsatia.model.process.ParameterDataType");
        register(49, "com.elsatia.model.process.StaticParameter");
        register(50, "org.jgroups.stack.IpAddress");
        register(51, "com.elsatia.container.cloudlet.execution.CloudletStats");
        register(52, "com.elsatia.container.cloudlet.cluster.CancelLocalExecutionMessage");
        register(53, "com.elsatia.container.cloudlet.cluster.CloudletMessage");
        register(54, "com.elsatia.container.cloudlet.cluster.CloudletRestartMessage");
        register(55, "com.elsatia.container.cloudlet.cluster.ComponentUpdateMessage");
        register(56, "com.elsatia.container.cloudlet.cluster.ComponentUpdateMessage$ComponentRefreshAction");
        register(57, "com.elsatia.container.cloudlet.cluster.ComponentUpdateMessage$ComponentDeleteAction");
        register(58, "com.elsatia.container.cloudlet.cluster.ConnectorPrepareMessage");
        register(59, "com.elsatia.container.cloudlet.cluster.ConnectorRefreshMessage");
        register(60, "com.elsatia.container.cloudlet.cluster.ContainerPropertiesUpdateMessage");
        register(61, "com.elsatia.container.cloudlet.cluster.ExecutionMessage");
        register(62, "com.elsatia.container.cloudlet.cluster.FeatureInstallMessage");
        register(63, "com.elsatia.container.cloudlet.cluster.LoadInfoMessage");
        register(64, "com.elsatia.container.cloudlet.cluster.LocalExecutionMessage");
        register(65, "com.elsatia.container.cloudlet.cluster.PluginReloadConfigMessage");
        register(66, "com.elsatia.container.cloudlet.cluster.UpdateAccountMessage");
        register(67, "com.elsatia.container.cloudlet.cluster.CloudletAddress");
        register(68, "com.elsatia.container.config.FeatureManager$Feature");
        register(69, "com.elsatia.container.plugin.PluginManager$Plugin");
        register(70, "com.elsatia.container.cloudlet.execution.ClusterExecutionForker$ExecutionFinishedMessage");
        register(71, "com.elsatia.container.cloudlet.cluster.JGroupsClusterManager$ClusterAddress");
        register(72, "com.elsatia.container.cloudlet.cluster.ClusterManager$ClusterMessage");
        register(73, "com.elsatia.container.cloudlet.cluster.ClusterManager$DummyCloudletMessage");
        register(74, "java.lang.RuntimeException");
        register(75, "java.lang.InterruptedException");
        register(76, "java.lang.IllegalStateException");
        register(77, "java.io.IOException");
        register(78, "java.util.concurrent.ExecutionException");
        register(79, "java.util.concurrent.CancellationException");
        register(80, "java.util.concurrent.TimeoutException");

        register(81, "com.elsatia.util.CleansedException");
        register(82, "com.elsatia.execution.ExecutionException");
        register(83, "com.elsatia.process.ProcessException");
        register(84, "com.elsatia.dataparser.DataParserException");
        register(85, "com.elsatia.connector.ConnectorException");
        register(86, "com.elsatia.message.MessageException");
        register(87, "com.elsatia.store.DataStoreException");
        register(88, "com.elsatia.connector.api.ConnectorException");

        register(89, "com.elsatia.execution.ExecutionLocation");
        register(90, "java.util.Collections$SingletonList");
        register(91, "com.elsatia.container.cloudlet.cluster.WorkerInitRequestMessage");
        register(92, "com.elsatia.container.cloudlet.cluster.WorkerUpdateMessage");
        register(93, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$WorkerAdded");
        register(94, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$WorkerRemoved");
        register(95, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$WorkerLoadChange");
        register(96, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$LaunchWorker");
        register(97, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$RequestWorker");
        register(98, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$WorkerInitResponse");
        register(99, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$WorkerOwner");
        register(100, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$WorkerRecovered");
        register(101, "java.lang.StackTraceElement");
        register(102, "com.elsatia.container.cloudlet.cluster.CancelAccountExecutionsMessage");
        register(103, "com.elsatia.container.config.FullPersistenceConfig");
        register(104, "com.elsatia.execution.forker.worker.WorkerLoad");
        register(105, "com.elsatia.execution.ExecutionForker$ResponseMode");
        register(106, "com.elsatia.container.cloudlet.cluster.AccountPropertiesUpdateMessage");
        register(107, "com.elsatia.process.util.StandaloneStartData");
        register(108, "org.jgroups.util.UUID");
        register(109, "com.elsatia.container.cloudlet.cluster.JGroups3ClusterManager$ClusterAddress");
        register(110, "com.elsatia.connector.server.queue.MessageBatchImpl");
        register(111, "com.elsatia.execution.forker.MultiProcessUtil$CancellationRequest");
        register(112, "com.elsatia.execution.forker.MultiProcessUtil$LaunchRequest");
        register(113, "com.elsatia.connector.server.queue.cloudlet.CloudletQueueActionMessage");
        register(114, "com.elsatia.model.message.queue.QueueAction");
        register(115, "com.elsatia.model.message.queue.QueueActionType");
        register(116, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$RefreshWorkers");
        register(117, "com.elsatia.model.message.queue.BrowseQueueModel");
        register(118, "com.elsatia.container.cloudlet.cluster.StopWorkerMessage");
        register(119, "com.elsatia.container.cloudlet.cluster.CloudletListenerActionMessage");
        register(120, "com.elsatia.model.message.update.ListenerAction");
        register(121, "com.elsatia.model.message.update.ListenerActionType");
        register(122, "com.elsatia.container.cloudlet.cluster.ContainerCountersUpdateMessage");
        register(123, "com.elsatia.container.cloudlet.execution.ClusterWorkerCoordinator$LaunchWorkerFailure");
        register(124, "com.elsatia.container.cloudlet.cluster.NodeState");
        register(125, "com.elsatia.container.cloudlet.cluster.NodeStateRequestMessage");
        register(126, "com.elsatia.container.config.ContainerStatus");
        register(127, "com.elsatia.container.cloudlet.CloudletFeatureManagerImpl$ContainerUpgradeMessage");
        register(128, "com.elsatia.container.config.PersistenceHoldability");
        register(129, "com.elsatia.process.util.SimpleStartConnectorInfo");
        register(130, "com.elsatia.container.cloudlet.cluster.OverrideUpdateSyncMessage");
        register(131, "com.elsatia.container.cloudlet.cluster.WorkerInitRequestMessage2");
        register(132, "com.elsatia.container.cloudlet.cluster.WorkerUpdateMessage2");
        register(133, "com.elsatia.container.cloudlet.cluster.StopWorkerMessage2");
        register(134, "com.elsatia.execution.forker.WorkerType");
        register(135, "com.elsatia.execution.forker.browser.BrowseRequest");
        register(136, "com.elsatia.execution.forker.browser.BrowseRequest$Type");
        register(137, "com.elsatia.execution.forker.browser.BrowseResponse");
        register(138, "com.elsatia.execution.forker.browser.BrowseResponse$StatusMessage");
        register(139, "com.elsatia.execution.forker.browser.BrowseResponse$ResponseMessage");
        register(140, "com.elsatia.execution.forker.browser.BrowseResponse$ExceptionMessage");
        register(141, "com.elsatia.execution.forker.browser.BrowseException");
        register(142, "java.util.LinkedHashSet");
        register(143, "java.util.Collections$SingletonSet");
        register(144, "com.elsatia.model.customlibrary.LibraryDeploymentType");
        register(145, "com.elsatia.container.cloudlet.cluster.ComponentUpdateMessage$CustomLibraryRefreshAction");
        register(146, "com.elsatia.container.cloudlet.cluster.UpdateAccountMessage$Op");
        register(147, "[Ljava.lang.StackTraceElement;");
        register(148, "java.util.Collections$UnmodifiableList");
        register(149, "java.util.Collections$UnmodifiableCollection");


        PRIM_CLASSES = new HashMap<String, Class<?>>(8, 1.0F);
        PRIM_CLASSES.put("boolean", Boolean.TYPE);
        PRIM_CLASSES.put("byte", Byte.TYPE);
        PRIM_CLASSES.put("char", Character.TYPE);
        PRIM_CLASSES.put("short", Short.TYPE);
        PRIM_CLASSES.put("int", Integer.TYPE);
        PRIM_CLASSES.put("long", Long.TYPE);
        PRIM_CLASSES.put("float", Float.TYPE);
        PRIM_CLASSES.put("double", Double.TYPE);
        PRIM_CLASSES.put("void", Void.TYPE);
    }

    private static final short SUPPORTED_STREAM_VERSION = 5;
    private static final short CUSTOM_STREAM_VERSION = -5;
    private static final short VM_STREAM_VERSION;
    private static final boolean IS_SUPPORTED_STREAM_VERSION;

    static {
        VM_STREAM_VERSION = getRuntimeStreamVersion();
        IS_SUPPORTED_STREAM_VERSION = (VM_STREAM_VERSION == SUPPORTED_STREAM_VERSION);
        if (!IS_SUPPORTED_STREAM_VERSION) {
            LOG.warning("Unsupported jvm serialization stream version " + VM_STREAM_VERSION);
        }
    }

    /**
     * Default registry instance.
     */
    public static final SerializationRegistry DEFAULT = new SerializationRegistry();

    private final ClassLoader _loader;

    /**
     * Construct.
     */
    public SerializationRegistry() {
        this(SerializationRegistry.class.getClassLoader());
    }

    /**
     * Construct.
     *
     * @param loader class loader
     */
    public SerializationRegistry(ClassLoader loader) {
        _loader = loader;
    }

    /**
     * New object input stream augmented with stream header handling.
     * NOTE: the caller must <b>always</b> close the returned stream.
     *
     * @param in input
     * @return stream
     * @throws IOException on error
     */
    @SuppressWarnings("IOInputStreamResourceCloseInspection") // returned stream is caller's responsibility
    public ObjectInputStream newInputStream(InputStream in)
            throws IOException {

        return readStreamHeaderImpl(in) ? new CustomObjectInputStream(in) : new StandardObjectInputStream(in);
    }

    /**
     * New object output stream augmented with stream header handling.
     * NOTE: the caller must <b>always</b> close the returned stream.
     *
     * @param out output
     * @return stream
     * @throws IOException on error
     */
    public ObjectOutputStream newOutputStream(OutputStream out)
            throws IOException {

        return IS_SUPPORTED_STREAM_VERSION ?
               new CustomObjectOutputStream(out) :
               new ObjectOutputStream(out);
    }

    /**
     * New clean object output stream augmented with stream header handling.
     * NOTE: the caller must <b>always</b> close the returned stream.
     *
     * @param out         output
     * @param notSerialStrategy caller's strategy when objects cannot be serialized
     * @return stream
     * @throws IOException on error
     */
    public ObjectOutputStream newCleansingOutputStream(OutputStream out,
                                                       CleansingObjectOutputStream.NotSerialStrategy notSerialStrategy,
                                                       CollectionUtil.Filter<Throwable> exceptionFilter)
            throws IOException {

        return IS_SUPPORTED_STREAM_VERSION ?
               new CustomCleansingObjectOutputStream(out, _loader, notSerialStrategy, exceptionFilter) :
               new CleansingObjectOutputStream(out, _loader, notSerialStrategy, exceptionFilter);
    }

    /**
     * New serializable representation augmented with stream header handling.
     *
     * @param obj obj object
     * @return representation
     */
    public Representation newRepresentation(Object obj) {
        return new RegRepresentation(obj);
    }

    /**
     * New clean serializable representation augmented with stream header handling.
     * This constructor may be used when custom handling of cleansing situations is necessary.
     *
     * @param obj               obj object
     * @param notSerialStrategy caller's strategy when objects cannot be serialized
     * @return representation
     */
    public Representation newCleansingRepresentation(Object obj,
                                                     CleansingObjectOutputStream.NotSerialStrategy notSerialStrategy) {
        return new RegCleanRepresentation(obj, notSerialStrategy);
    }

    /**
     * Deserialize an object.
     *
     * @param in stream to read, will be closed
     * @return restored object
     * @throws IOException            on error
     * @throws ClassNotFoundException on error
     */
    @SuppressWarnings({"unchecked", "IOResourceOpenedButNotSafelyClosed"})
    public Object readObject(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = null;
        try {
            ois = newInputStream(in);
            return ois.readObject();
        }
        finally {
            IOUtil.closeQuietly(ois != null ? ois : in);
        }
    }

    /**
     * Serialize an object.
     *
     * @param obj object
     * @param out stream to write, will be closed
     * @return output stream
     * @throws IOException on error
     * @see #newOutputStream(java.io.OutputStream)
     * @see ObjectOutputStream#writeObject(Object)
     */
    @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "unchecked"})
    public <OS extends OutputStream> OS writeObject(Object obj, OS out)
            throws IOException {
        ObjectOutputStream oos = null;
        try {
            oos = newOutputStream(out);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
        }
        finally {
            IOUtil.closeQuietly(oos);
        }
        return out;
    }

    /**
     * Cleanly serialize an object.
     *
     * @param obj               obj object
     * @param out               stream to write, will be closed
     * @param notSerialStrategy caller's strategy when objects cannot be serialized
     * @return output stream
     * @throws IOException on error
     * @see #newCleansingOutputStream(java.io.OutputStream,
     * com.elsatia.util.CleansingObjectOutputStream.NotSerialStrategy,
     * com.elsatia.util.CollectionUtil.Filter)
     * @see com.elsatia.util.CleansingObjectOutputStream#writeObject(Object)
     */
    @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "unchecked"})
    public <OS extends OutputStream> OS writeCleanObject(Object obj,
                                                         OS out,
                                                         CleansingObjectOutputStream.NotSerialStrategy notSerialStrategy)
            throws IOException {
        return writeCleanObject(obj, out, notSerialStrategy, null);
    }

    /**
     * Cleanly serialize an object.
     *
     * @param obj           obj object
     * @param out           stream to write, will be closed
     * @param notSerialStrategy caller's strategy when objects cannot be serialized
     * @param exceptionFilter used to determine when to write exception objects to stream or let cleansing strategy
     *                        handle them normally
     * @return output stream
     * @throws IOException on error
     * @see #newCleansingOutputStream(java.io.OutputStream,
     * com.elsatia.util.CleansingObjectOutputStream.NotSerialStrategy,
     * com.elsatia.util.CollectionUtil.Filter)
     * @see com.elsatia.util.CleansingObjectOutputStream#writeObject(Object)
     */
    @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "unchecked"})
    public <OS extends OutputStream> OS writeCleanObject(Object obj,
                                                         OS out,
                                                         CleansingObjectOutputStream.NotSerialStrategy notSerialStrategy,
                                                         CollectionUtil.Filter<Throwable> exceptionFilter)
            throws IOException {

        ObjectOutputStream oos = null;
        try {
            oos = newCleansingOutputStream(out, notSerialStrategy, exceptionFilter);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
        }
        finally {
            IOUtil.closeQuietly(oos);
        }
        return out;
    }

    /**
     * Load a class. Note that this method MUST return the same Class object for subsequent requests.
     *
     * @param className fully-qualified class name
     * @return class
     * @throws ClassNotFoundException if class cannot be found
     */
    protected Class<?> forName(String className)
            throws ClassNotFoundException {

        try {
            return Class.forName(className, false, _loader);
        }
        catch (ClassNotFoundException cle) {
            Class<?> primClass = PRIM_CLASSES.get(className);
            if (primClass != null) {
                return primClass;
            }

            ClassLoader contextLoader = ClassUtil.getContextClassLoader();
            if (_loader != contextLoader) {
                return Class.forName(className, false, contextLoader);
            }

            throw cle;
        }
    }

    /**
     * Writes a custom stream header.
     * <p>
     * WARNING: Protected utility method.
     * </p>
     *
     * @param out stream
     * @throws IOException on error
     */
    protected static void writeCustomStreamHeaderImpl(ObjectOutputStream out)
            throws IOException {

        out.writeShort(ObjectStreamConstants.STREAM_MAGIC);
        out.writeShort(CUSTOM_STREAM_VERSION);
    }

    /**
     * Reads and verifies a custom stream header or defaults to standard.
     * <p>
     * WARNING: Protected utility method.
     * </p>
     *
     * @param in stream
     * @return true if custom header else false
     * @throws IOException            on error
     * @throws StreamCorruptedException on error
     */
    protected static boolean readStreamHeaderImpl(InputStream in)
            throws IOException, StreamCorruptedException {

        short magic = readShort(in);
        short version = readShort(in);

        if (magic != ObjectStreamConstants.STREAM_MAGIC ||
            !(version == CUSTOM_STREAM_VERSION || version == SUPPORTED_STREAM_VERSION || version == VM_STREAM_VERSION)) {

            throw new StreamCorruptedException(String.format("invalid stream header: %04X%04X", magic, version));
        }

        return (version == CUSTOM_STREAM_VERSION);
    }

    /**
     * Writes a class descriptor.
     * <p>
     * WARNING: Protected utility method.
     * </p>
     * <p>
     * NOTE: This method <b>MUST NOT</b> write <code>null</code>.
     * </p>
     *
     * @param out  output stream
     * @param desc class descriptor
     * @throws IOException on error
     */
    protected static void writeClassDescriptorImpl(ObjectOutputStream out,
                                                   ObjectStreamClass desc)
            throws IOException {

        Integer code = CLASS_TO_CODE.get(desc.getName());
        if (code != null) {
            out.write(code);
        }
        else {
            if (LOG.isLoggable(Level.FINE)) {
                Class<?> cl = desc.forClass();
                if (!cl.isArray() || !cl.getComponentType().isPrimitive()) {
                    LOG.fine("Serializing other class " + desc.getName());
                }
            }
            out.write(OTHER_CLASS);
            out.writeUTF(desc.getName());
        }
    }

    /**
     * Reads a descriptor for a class to be deserialized.
     * <p>
     * WARNING: Protected utility method.
     * </p>
     *
     * @param in stream to read
     * @return descriptor
     * @throws IOException            on error
     * @throws ClassNotFoundException on error
     */
    protected ObjectStreamClass readClassDescriptorImpl(ObjectInputStream in)
            throws IOException, ClassNotFoundException {

        int code = in.read();
        String className = null;

        try {
            if (code != OTHER_CLASS) {
                className = CODE_TO_CLASS.get(code);
                if (className == null) {
                    throw new ClassNotFoundException("Unexpected class code " + code);
                }
            }
            else {
                className = in.readUTF();
            }
        }
        catch (IndexOutOfBoundsException e) {
            throw new ClassNotFoundException("Unexpected class code " + code);
        }

        return ObjectStreamClass.lookup(forName(className));
    }

    /**
     * a standard readshort.
     *
     * @param in stream to read
     * @return short value
     * @throws EOFException on end of stream
     * @throws IOException  on error
     * @see java.io.DataInput#readShort()
     */
    private static short readShort(InputStream in)
            throws IOException {

        int high = in.read();
        int low = in.read();

        if ((high | low) < 0) {
            throw new EOFException();
        }

        return (short) ((high << 8) + (low << 0));
    }

    /**
     * Registers class code with class name. Class codes are numerical identifiers
     * for classes; class names are stored at their code's index in the list.
     *
     * @param code      class code (>=1)
     * @param className class name
     * @throws IllegalStateException if code or class name already exists
     */
    private static void register(int code, String className) {

        if (CollectionUtil.get(CODE_TO_CLASS, code) != null) {
            throw new IllegalStateException("conflicting class code " + code + " for " + className);
        }
        while (CODE_TO_CLASS.size() <= code) {
            CODE_TO_CLASS.add(null); // allow out-of-order setup
        }
        CODE_TO_CLASS.set(code, className);

        if (CLASS_TO_CODE.put(className, code) != null) {
            throw new IllegalStateException("conflicting class name " + className + " for " + code);
        }
    }

    /**
     * Retrieves the jvm serialization stream version number.
     *
     * @return version, or the supported version if it cannot be retrieved
     */
    private static short getRuntimeStreamVersion() {
        try {
            Field f = ObjectStreamConstants.class.getField("STREAM_VERSION");
            return ((Number) f.get(null)).shortValue();
        }
        catch (Throwable t) {
            LogUtil.infoDebug(LOG, "Failed retrieving jvm serialization stream version", t);
            return SUPPORTED_STREAM_VERSION;
        }
    }

    private final class CustomObjectInputStream extends ObjectInputStream {

        private CustomObjectInputStream(InputStream in)
                throws IOException {

            super(in);
        }

        //
        // disable the standard stream header
        //

        @Override
        protected void readStreamHeader()
                throws IOException, StreamCorruptedException {
        }

        @Override
        protected ObjectStreamClass readClassDescriptor()
                throws IOException, ClassNotFoundException {

            return readClassDescriptorImpl(this);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {

            return SerializationRegistry.this.forName(desc.getName());
        }
    }

    private final class StandardObjectInputStream extends ObjectInputStream {

        private StandardObjectInputStream(InputStream in)
                throws IOException {

            super(in);
        }

        // header was already consumed by readStreamHeaderImpl
        @Override
        protected void readStreamHeader()
                throws IOException, StreamCorruptedException {
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {

            return SerializationRegistry.this.forName(desc.getName());
        }
    }

    private static final class CustomObjectOutputStream extends ObjectOutputStream {

        private CustomObjectOutputStream(OutputStream out)
                throws IOException {

            super(out);
        }

        //
        // replace the standard stream header with the custom one
        //

        @Override
        protected void writeStreamHeader()
                throws IOException {

            writeCustomStreamHeaderImpl(this);
        }

        @Override
        protected void writeClassDescriptor(ObjectStreamClass desc)
                throws IOException {

            writeClassDescriptorImpl(this, desc);
        }
    }

    private static final class CustomCleansingObjectOutputStream extends CleansingObjectOutputStream {

        private CustomCleansingObjectOutputStream(OutputStream out,
                                                  ClassLoader loader,
                                                  NotSerialStrategy notSerialStrategy,
                                                  CollectionUtil.Filter<Throwable> exceptionFilter)
                throws IOException {

            super(out, loader, notSerialStrategy, exceptionFilter);
        }

        //
        // replace the standard stream header with the custom one
        //

        @Override
        protected void writeStreamHeader()
                throws IOException {

            writeCustomStreamHeaderImpl(this);
        }

        @Override
        protected void writeClassDescriptor(ObjectStreamClass desc)
                throws IOException {

            writeClassDescriptorImpl(this, desc);
        }
    }

    private final class RegRepresentation extends SerializableRepresentation {

        private RegRepresentation(Object obj) {
            super(obj);
        }

        @Override
        protected ObjectOutputStream createObjectOutputStream(OutputStream outputStream)
                throws IOException {

            return newOutputStream(outputStream);
        }
    }

    private final class RegCleanRepresentation extends SerializableRepresentation {

        private final CleansingObjectOutputStream.NotSerialStrategy _notSerialStrategy;

        private RegCleanRepresentation(Object obj, CleansingObjectOutputStream.NotSerialStrategy notSerialStrategy) {
            super(obj);
            _notSerialStrategy = notSerialStrategy;
        }

        @Override
        protected ObjectOutputStream createObjectOutputStream(OutputStream outputStream)
                throws IOException {

            return newCleansingOutputStream(outputStream, _notSerialStrategy, null);
        }
    }
}
