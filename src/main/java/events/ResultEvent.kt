package events

/**
 * One result sent into a flow's channel.
 */
class ResultEvent(val result: Any?)
