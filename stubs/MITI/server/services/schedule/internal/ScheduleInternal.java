/* Stand-in for the hosting server's schedule service: it holds no schedules and keeps, in memory, the objects whose schedules it was told to drop. */
package MITI.server.services.schedule.internal;

import MITI.server.services.common.SessionHandle;
import MITI.server.services.common.mir.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;

public class ScheduleInternal
{
	private final List<ObjectIdentifier> unscheduled = new ArrayList<ObjectIdentifier>();

	public synchronized void deleteAllSchedules(SessionHandle session, ObjectIdentifier objectId)
	{
		unscheduled.add(objectId);
	}
}
