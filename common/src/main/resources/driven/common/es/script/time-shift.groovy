// shifts the set times of a scope document by the param 'shift' (milliseconds); a time of 0 is not set and stays 0
for (field in ['statusTime', 'pendingTime', 'startTime', 'submitTime', 'runTime', 'finishedTime', 'lastUpdateTime']) {
  if (ctx._source[field]) {
    ctx._source[field] += shift
  }
}
