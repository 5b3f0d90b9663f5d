package com.baidu.platformsdk.pay.coder;

import android.text.TextUtils;

import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the announcement list the server sends (command 371): {"AnnouncementList": [{"ActivityName",
 * "ActivityUrl", "StartTime", "EndTime"}]}, times in milliseconds, each optional.
 */
public class AnnouncementParser
{
    private final List<ActivityItem> items = new ArrayList<ActivityItem>();
    /**
     * periods.get(i) is the [start, end) of items.get(i). Both lists grow together and must stay
     * the same length.
     */
    private final List<long[]> periods = new ArrayList<long[]>();

    /**
     * Null when the list is missing or an entry has no name.
     */
    public static AnnouncementParser parse(JSONObject json)
    {
        JSONArray array = JsonUtils.getJSONArray(json, "AnnouncementList");
        if (array == null)
        {
            return null;
        }
        AnnouncementParser parser = new AnnouncementParser();
        for (int i = 0; i < array.length(); ++i)
        {
            JSONObject entry = array.optJSONObject(i);
            String name = JsonUtils.getString(entry, "ActivityName");
            if (TextUtils.isEmpty(name))
            {
                // One nameless entry discards the whole list, not just that entry.
                return null;
            }
            ActivityItem item = new ActivityItem();
            item.setName(name);
            item.setUrl(JsonUtils.getString(entry, "ActivityUrl"));
            Number start = JsonUtils.getNumber(entry, "StartTime");
            Number end = JsonUtils.getNumber(entry, "EndTime");
            parser.items.add(item);
            // A missing start or end becomes the extreme long, which leaves that side open. With
            // no EndTime, the item shows from StartTime on.
            parser.periods.add(new long[] {start == null ? Long.MIN_VALUE : start.longValue(),
                    end == null ? Long.MAX_VALUE : end.longValue()});
        }
        return parser;
    }

    /**
     * The announcements shown at the given time: those whose period holds it.
     */
    public List<ActivityItem> getActivities(long now)
    {
        List<ActivityItem> result = new ArrayList<ActivityItem>();
        for (int i = 0; i < items.size(); ++i)
        {
            long[] period = periods.get(i);
            // Start is inclusive and end exclusive. With StartTime 1000 and EndTime 2000, the item
            // shows at now = 1000 and not at now = 2000.
            if (period[0] <= now && now < period[1])
            {
                result.add(items.get(i));
            }
        }
        return result;
    }
}
