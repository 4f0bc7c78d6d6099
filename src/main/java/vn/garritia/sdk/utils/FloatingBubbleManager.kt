package vn.garritia.sdk.utils

/**
 * The non-singleton bubble VS shows when IS_SINGLETON is off, one instance per Activity context.
 * FloatingBubbleManagerSingletonCopy is this bubble with a process-wide holder added (its logs
 * still name it FloatingBubbleManager), so both names stand for that one class.
 */
typealias FloatingBubbleManager = FloatingBubbleManagerSingletonCopy
