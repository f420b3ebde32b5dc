CREATE TABLE workspec (id TEXT NOT NULL PRIMARY KEY, state INTEGER NOT NULL, output BLOB, run_attempt_count INTEGER NOT NULL DEFAULT 0);
CREATE TABLE worktag (tag TEXT NOT NULL, work_spec_id TEXT NOT NULL, PRIMARY KEY (tag, work_spec_id));
CREATE TABLE systemidinfo (work_spec_id TEXT NOT NULL, generation INTEGER NOT NULL, system_id INTEGER NOT NULL, PRIMARY KEY (work_spec_id, generation));
CREATE TABLE workname (name TEXT NOT NULL, work_spec_id TEXT NOT NULL, PRIMARY KEY (name, work_spec_id));
CREATE TABLE workprogress (work_spec_id TEXT NOT NULL PRIMARY KEY, progress BLOB NOT NULL);
CREATE TABLE dependency (work_spec_id TEXT NOT NULL, prerequisite_id TEXT NOT NULL, PRIMARY KEY (work_spec_id, prerequisite_id));
