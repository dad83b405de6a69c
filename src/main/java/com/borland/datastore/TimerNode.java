/*
 * Singly linked list of timers, each pairing a ChangeListener with an interval. The static
 * addListener and removeListener return the possibly new head, so callers must keep that result.
 * getNextDelay, called on the head, wakes every overdue listener, reschedules it one interval
 * ahead, and works out how long to wait until the earliest next firing.
 */
package com.borland.datastore;

import java.util.EventListener;

class TimerNode {
    
    TimerNode next;
    private long intervalMillis;
    private long nextFireTime;
    ChangeListener listener;

    private void setNext( TimerNode next ) { this.next = next; }
    TimerNode getNext() { return this.next; }
    
    public final EventListener getListener() { return this.listener; }

    final long getNextDelay() {
        TimerNode node;
        long nextFire = 0;
        long delay = 0;
        
        for(node=this;node!=null;node=node.next) {
            
            // The time is re-read for each node, so time spent in an earlier wakeUp counts against
            // later nodes. nextFireTime starts at 0, so every new node fires on its first pass.
            long curTime = System.currentTimeMillis();
            
            // Check if already exceeded delay
            if(node.nextFireTime < curTime) {
                node.nextFireTime = curTime + node.intervalMillis;
                node.listener.wakeUp();
            }
            
            // delay keeps the interval of the node with the earliest fire time.
            if(nextFire==0 || node.nextFireTime < nextFire) {
                nextFire = node.nextFireTime;
                delay = node.intervalMillis;
            }
        }
        
        long result = nextFire - System.currentTimeMillis();

        // Under 100 ms, wait the interval instead (100 ms if it is negative)
        if(result < 100) {
            // If the earliest firing is 40 ms away and its interval is 500, the result is 500. A
            // result of 100 is used only when that interval is negative.
            if(delay <0)
            result = 100;
            else
                result = delay;
        }

        return result;
    }

    public TimerNode find( EventListener listener ) {

        TimerNode node;
        for(node=this;node!=null;node=node.getNext()) {
            // Matches by identity, not equals.
            if(node.getListener()==listener)
                return node;
        }
        return null;
    }

    static final TimerNode removeListener( TimerNode n, EventListener listener ) {

        TimerNode node;
        TimerNode path = n;

        for(node=n;node!=null;node=node.getNext()) {
            // Only the first matching node is unlinked. When the head matches, path is still the
            // head, so setNext leaves it unchanged and its successor becomes the new head.
            if(node.getListener()==listener) {
                path.setNext(node.getNext());
                return (node==n? node.getNext() : n );
           }

           path = node;
        }
        return n;
    }

    static final TimerNode addListener( TimerNode n, TimerNode node ) {

        // A listener already in the list leaves the list unchanged and drops the new node.
        // Otherwise the node is pushed in front and becomes the head.
        if(n!=null) {
           TimerNode tn = n.find( node.listener );
           if(tn!=null)
              return n;
        }

        node.next = n;

        return node;
    }

    TimerNode( ChangeListener listener, long interval ) {

        this.listener = listener;
        intervalMillis = interval;
    }
}
