/*
 * Gives time-based components a reusable Calendar snapshot; currentTime refreshes it to now, and
 * the getters read from that snapshot, so call currentTime before reading them.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;

import java.util.Calendar;

public abstract class TimeComponent extends Component {


    private Calendar mCalendar;

    public TimeComponent(Context context, ComponentManager manager, Component parent) {
        super(context, manager, parent);
        mCalendar = Calendar.getInstance();
    }

    protected void currentTime() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
    }

    protected Calendar getCalendar() {
        return mCalendar;
    }

    /**
     * Returns the twelve-hour hour with 0 shown as 12, so both midnight and noon return 12.
     */
    protected int getHour() {
        int hour = mCalendar.get(Calendar.HOUR);
        return hour == 0 ? 12 : hour;
    }

    protected int getHourOfDay() {
        return mCalendar.get(Calendar.HOUR_OF_DAY);
    }

    protected int getMinute() {
        return mCalendar.get(Calendar.MINUTE);
    }

    protected int getSecond() {
        return mCalendar.get(Calendar.SECOND);
    }

    protected int getAmpm() {
        return mCalendar.get(Calendar.AM_PM);
    }

}
