package driven.common.cascading;

/**
 * Enum Status represents all the states a flow or step can be in.
 */
public enum Status
  {
  /** Status PENDING */
  PENDING, // reflects an unstarted flow or step
  /** Status SKIPPED */
  SKIPPED, // reflects an optional step of a running flow that will not be run

  /** Status STARTED */
  STARTED, // reflects a Flow or Step that has been handed off to Cascading or MR, or is blocked against another flow/step

  /** Status SUBMITTED */
  SUBMITTED,
  /** Status RUNNING */
  RUNNING, // reflects Flow or Step is running

  /** Status SUCCESSFUL */
  SUCCESSFUL, // reflects Flow or Step is finished successfully
  /** Status STOPPED */
  STOPPED, // Running or started step or flow was stopped

  /** Status FAILED */
  FAILED // reflects Step or Flow that has failed or did not complete successfully
  }
