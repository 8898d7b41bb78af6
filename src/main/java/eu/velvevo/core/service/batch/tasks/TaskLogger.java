package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Publishes the messages of an Ant project, down to the info level, to the log, prefixed by the
 * batch task and the Ant task.
 */
public class TaskLogger implements BuildListener {
	protected AntTask fTask;

	public TaskLogger(AntTask pTask) {
		fTask = pTask;
	}

	@Override
	public void messageLogged(BuildEvent pEvent) {
		ILogMsg.LogType vType;
		// Only error, warning and info messages are published; verbose and debug messages fall to
		// the default branch and are dropped.
		switch (pEvent.getPriority()) {
		case Project.MSG_ERR:
			vType = ILogMsg.LogType.Error;
			break;
		case Project.MSG_WARN:
			vType = ILogMsg.LogType.Warning;
			break;
		case Project.MSG_INFO:
			vType = ILogMsg.LogType.Info;
			break;
		default:
			return;
		}
		// Messages logged by the project or a target rather than a task carry no task, so they get
		// no bracketed task name.
		String vAntTask = pEvent.getTask() != null ? " [" + pEvent.getTask().getTaskName() + "]" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		// Each line reads as the batch task's local name, the Ant task in brackets, then the
		// message.
		LogMgr.publishTrace(fTask.fTaskDef.getLocalName() + vAntTask + " " + pEvent.getMessage(), vType); //$NON-NLS-1$
	}

	@Override
	public void buildStarted(BuildEvent pEvent) {
	}

	@Override
	public void buildFinished(BuildEvent pEvent) {
	}

	@Override
	public void targetStarted(BuildEvent pEvent) {
	}

	@Override
	public void targetFinished(BuildEvent pEvent) {
	}

	@Override
	public void taskStarted(BuildEvent pEvent) {
	}

	@Override
	public void taskFinished(BuildEvent pEvent) {
	}
}
