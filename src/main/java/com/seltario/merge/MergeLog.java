package com.seltario.merge;

/**
 * The logging category under which the merge classes log their renumbering steps.
 */
public class MergeLog {

}
