package command

/**
 * The reply to MdmApi.getCommand: the next queued command as the MDM protocol names it, its
 * CommandUUID and the Command dictionary (with its RequestType). Property names mirror the JSON
 * keys; both are null when nothing is queued.
 */
data class CommandResponse(
    val CommandUUID: String?,
    val Command: Map<String, Any?>?
)
