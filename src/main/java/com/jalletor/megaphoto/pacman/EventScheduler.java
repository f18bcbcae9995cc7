package com.jalletor.megaphoto.pacman;

import java.util.HashMap;
import java.util.Map;

/**
 * Named timed tasks; scheduling a name again replaces the earlier event. Times are absolute on the
 * clock passed to process.
 */
public class EventScheduler
{
    private class Event
    {
        Runnable    task;
        double time;
        double interval;
        boolean isRecurring;
        
        public Event (Runnable task, double time, double interval) 
        {
            this.task = task;    // the task to be executed at fire time
            this.time = time;    // the time, relative to the event scheduler, that the task should be fired
            this.interval = interval;
            isRecurring = true;
        }
        
        public Event (Runnable task, double time)
        {
            this.task = task;    // the task to be executed at fire time
            this.time = time;    // the time, relative to the event scheduler, that the task should be fired
            interval = 0;
            isRecurring = false;
        }
    };
    
    private Map<String,Event> events = new HashMap<String,Event>();
    
    double time;
    
    public static EventScheduler theScheduler;
    
    public void process(double dt)
    {
        // dt is used as the current absolute time, not an increment; new schedules are offset from
        // it.
        time = dt;
        
        boolean eventsToRemove;
        do
        {
            eventsToRemove = false;
            
            // after each fired event the scan restarts, since the task may have changed the map
            for (Map.Entry<String, Event> entry : events.entrySet())
            {
                Event event = entry.getValue();
                if (event.time <= dt)
                {
                    event.task.run();
                    if (event.isRecurring)
                        event.time = dt + event.interval;
                    else 
                        events.remove(entry.getKey()); 
                    eventsToRemove = true;
                    // Leaving the loop after each run avoids modifying the map during iteration,
                    // since the task may schedule or unschedule.
                    break;
                }
            }
        }
        
        while (eventsToRemove);
    }
    
    public void schedule(String name, Runnable task, double interval)
    {
        events.put(name, new Event(task, time + interval, interval));
    }
    
    public void scheduleOneTime(String name, Runnable task, double time)
    {
        events.put(name, new Event(task, this.time + time));
    }
    
    public void unschedule(String name)
    {
        events.remove(name);
    }
    
    public void unscheduleAll()
    {
        events.clear();
    }
}
