package com.elsatia.execution;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.StringUtil;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identification attributes for an execution
 *
 */
public class ExecutionLocation implements Serializable
{

    /**
     * Serialization version identifier.
     */
    private static final long serialVersionUID = 20120717L;

    /**
     * All fields are final and are set once in the constructors, so a location never changes after
     * creation.
     */
    private final String _executingNode;
    private final String _executionDetail;
    private final String _accountId;
    private final String _processId;
    private final boolean _forceCancel;

    /**
     * Creates an ExecutionLocation from the passed-through params.
     *
     * @param containerLocalhostId Node running the execution in the format 'node' or 'node[detail]'.
     * @param accountId            Account ID of the execution.
     * @param processId            Process ID of the execution.
     * @param forceCancel          Whether the execution is to be cancelled forcefully.
     *
     * @throws IllegalArgumentException Thrown when containerLocalhostId string is badly formatted.
     */
    public ExecutionLocation(String containerLocalhostId, String accountId, String processId, boolean forceCancel) throws IllegalArgumentException
    {
        // string to parse format is: 'localhostId[localhostDetail]'
        if (null != containerLocalhostId)
        {
            // The node is one or more word characters (letters, digits, underscore). An optional
            // bracketed detail follows, with at least one character and no brackets.
            // "atom01[mol2]" gives node "atom01" and detail "mol2", and "atom01" gives a null
            // detail. "atom-01" and "atom01[a[b]]" are rejected.
            Pattern pattern = Pattern.compile("(\\w+)(\\[([^\\[\\]]+)\\])?");
            Matcher matcher = pattern.matcher(containerLocalhostId);
            // matches() requires the whole string to fit the pattern, so trailing or leading text
            // is rejected rather than ignored.
            if (!matcher.matches())
            {
                throw new IllegalArgumentException("Initializing string must match the pattern: 'node[detail]'");
            }

            _executingNode = matcher.group(1);
            // Group 3 is the text inside the brackets. It is null when there is no bracketed part.
            _executionDetail = matcher.group(3);
        }
        else
        {
            // A null id is accepted, giving a location with no node. getExecutionLocationId then
            // returns "" and hasNodeDetails returns false.
            _executingNode = null;
            _executionDetail = null;
        }

        _accountId = accountId;
        _processId = processId;
        _forceCancel = forceCancel;
    }

    /**
     * Creates an ExecutionLocation from the passed-through params.
     *
     * @param containerLocalhostId Node running the execution in the format 'node' or 'node[detail]'.
     * @param accountId            Account ID of the execution.
     * @param processId            Process ID of the execution.
     *
     * @throws IllegalArgumentException Thrown when containerLocalhostId string is badly formatted.
     */
    public ExecutionLocation(String containerLocalhostId, String accountId, String processId) throws IllegalArgumentException {
        this(containerLocalhostId, accountId, processId, false);
    }

    /**
     * Directly sets the attributes.
     *
     * @param localhostId
     * @param localhostDetail
     * @param accountId
     * @param processId
     */
    public ExecutionLocation(String localhostId, String localhostDetail, String accountId, String processId)
    {
        // Takes the values as given, without the pattern check, so a detail containing brackets is
        // kept. forceCancel is always false here.
        _executingNode = localhostId;
        _executionDetail = localhostDetail;
        _accountId = accountId;
        _processId = processId;
        _forceCancel = false;

    }

    /**
     * @return _executingNode
     */
    public String getExecutingNode()
    {
        return _executingNode;
    }

    /**
     * @return _executionDetail
     */
    public String getExecutionDetail()
    {
        return _executionDetail;
    }

    /**
     * Gets the concatenated {node}[{detail}] pattern
     * @return ID
     */
    public String getExecutionLocationId()
    {
        // Returns "" rather than null when there is no node. The static ContainerConfig overload
        // returns null instead.
        if (_executingNode != null)
        {
            return ExecutionLocation.toExecutionLocationId(_executingNode, _executionDetail);
        }
        else
        {
            return "";
        }
    }

    /**
     * Convenience method to see if the node passed in is the one for this class don't
     * have to worry about null
     *
     * @param node node
     *
     * @return true if node and this node are the same.
     */
    public boolean isThisNode(String node)
    {
        // Per the method comment, a null node on either side is allowed.
        return ObjectUtil.equals(_executingNode, node);
    }

    /**
     * @return accountId
     */
    public String getAccountId()
    {
        return _accountId;
    }

    /**
     * @return processId
     */
    public String getProcessId()
    {
        return _processId;
    }

    public boolean hasNodeDetails()
    {
        // Both parts must be non-blank. A location parsed from "atom01" alone has a null detail,
        // so this is false.
        return StringUtil.isNotBlank(_executingNode) && StringUtil.isNotBlank(_executionDetail);
    }
    /**
     * @return forceCancel
     */
    public boolean isForceCancel()
    {
        return _forceCancel;
    }


    @Override
    public String toString()
    {
        // The location id always comes first. The account and process text is appended after it.
        String additionalInfo = StringUtil.formatIfNotEmpty(" %s",
            StringUtil.formatIfNotNull("Account %s ", _accountId) + StringUtil.formatIfNotNull("Process %s", _processId));
        return getExecutionLocationId() + additionalInfo;
    }

    /**
     * Convenience method for generating an execution location ID from a container config.
     *
     * @param config Input container config.
     *
     * @return Location String, or null if the config has no local host ID.
     */
    public static String toExecutionLocationId(ContainerConfig config)
    {
        // don't expect the ID to ever be null
        String localHostId = config.getLocalHostId();
        // Returns null for a missing host id instead of reaching the two-argument overload, which
        // would throw NullPointerException.
        return (localHostId != null) ? toExecutionLocationId(localHostId, config.getLocalHostDetail()) : null;
    }

    /**
     * Convenience method for generating an execution location ID from the passed-in params.
     *
     * @param localhostId     Host ID for the executing node.
     * @param localhostDetail (optional) Detail field for the executing node.
     *
     * @return Location String in the format: 'localhostId[localhostDetail]'
     */
    public static String toExecutionLocationId(String localhostId, String localhostDetail)
    {
        // Fails fast with NullPointerException, so a null host id never turns into the string
        // "null".
        if (null == localhostId) { throw new NullPointerException("localhostId cannot be null"); }

        if (null != localhostDetail)
        {
            // "atom01" with "mol2" gives "atom01[mol2]". It only parses back through the string
            // constructor if the id is word characters and the detail has no brackets.
            return String.format("%s[%s]", localhostId, localhostDetail);
        }
        else
        {
            return localhostId;
        }
    }

    /**
     * Convenience method to see if an execution has both node details
     *
     * @param location location
     *
     * @return boolean with hasNodeDetails
     */
    public static boolean hasNodeDetails(ExecutionLocation location)
    {
        // Null-safe form: a null location has no node details.
        return location != null && location.hasNodeDetails();
    }
}
