/*
 * Turns a millisecond timestamp into a label relative to the current time, taking wording and date
 * patterns from string resources. Gaps under five minutes give fixed or counted labels, and older
 * times are formatted with a pattern chosen by year, month and day of month, then by the hour's
 * six-hour band.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;

import com.prisanex.ccas.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RelativeDateFormat {
	private Context context;

	public RelativeDateFormat(Context context) {
		this.context = context;
	}

	public String format(long date) {
		long nowTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat();
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTimeInMillis(date);
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTimeInMillis(nowTime);

		// A future timestamp gives a negative gap and shows as just now; counts are truncated, so
		// 90,000 ms gives the minute label with 1.
		long dTime = nowTime - date;
		if (dTime < 5000) {
			return context.getString(R.string.time_format_just_now);
		} else if (dTime < 30000) {
			return context.getString(R.string.time_format_second, dTime / 1000);
		} else if (dTime < 60000) {
			return context.getString(R.string.time_format_half_min);
		} else if (dTime < 300000) {
			return context.getString(R.string.time_format_min, dTime / 1000 / 60);
		} else {
			if (nowCalendar.get(Calendar.YEAR) != dateCalendar.get(Calendar.YEAR)) {
				sdf.applyPattern(context.getString(R.string.time_format_year));
				return sdf.format(dateCalendar.getTime());
			} else {
				if (nowCalendar.get(Calendar.MONTH) != dateCalendar.get(Calendar.MONTH)) {
					sdf.applyPattern(context.getString(R.string.time_format_month));
					return sdf.format(dateCalendar.getTime());
				} else {
					// Within the same month, a day difference above one uses the month pattern,
					// exactly one uses yesterday, and zero falls to the hour bands.
					if ((nowCalendar.get(Calendar.DAY_OF_MONTH) - dateCalendar.get(Calendar.DAY_OF_MONTH)) > 1) {
						sdf.applyPattern(context.getString(R.string.time_format_month));
						return sdf.format(dateCalendar.getTime());
					} else if ((nowCalendar.get(Calendar.DAY_OF_MONTH) - dateCalendar.get(Calendar.DAY_OF_MONTH)) == 1) {
						sdf.applyPattern(context.getString(R.string.time_format_yesterday));
						return sdf.format(dateCalendar.getTime());
					} else {
						// Hours 0–5, 6–11, 12–17 and 18–23 each pick their own pattern, so 14:30
						// uses time_format_pm.
						if (dateCalendar.get(Calendar.HOUR_OF_DAY) >= 0 && dateCalendar.get(Calendar.HOUR_OF_DAY) < 6) {
							sdf.applyPattern(context.getString(R.string.time_format_before_am));
							return sdf.format(dateCalendar.getTime());
						} else if (dateCalendar.get(Calendar.HOUR_OF_DAY) >= 6 && dateCalendar.get(Calendar.HOUR_OF_DAY) < 12) {
							sdf.applyPattern(context.getString(R.string.time_format_am));
							return sdf.format(dateCalendar.getTime());
						} else if (dateCalendar.get(Calendar.HOUR_OF_DAY) >= 12 && dateCalendar.get(Calendar.HOUR_OF_DAY) < 18) {
							sdf.applyPattern(context.getString(R.string.time_format_pm));
							return sdf.format(dateCalendar.getTime());
						} else {
							sdf.applyPattern(context.getString(R.string.time_format_after_pm));
							return sdf.format(dateCalendar.getTime());
						}
					}
				}
			}
		}
	}
}
