/*
 * Maps one FeedEntry row, a post in a feed, and builds it from a server JSON object for storage.
 * fromJSON copies the id, and copies the text fields through text(), so an absent or null field
 * becomes "". It parses the two date strings with DateUtil and links the Feed the caller passes,
 * which is saved as the feedID foreign key. The getters only read fields; nothing here writes to
 * the database.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.parentlink.common.DateUtil;

import org.json.JSONObject;

@DatabaseTable(tableName = "FeedEntry")
public class Article extends BasicInfo
{
	// level 2 reaches the feed's organization too
	@DatabaseField(foreign = true, columnName = "feedID", foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
	private Feed feed;
	@DatabaseField
	private String title;
	@DatabaseField
	private String author;
	@DatabaseField
	private String link;
	@DatabaseField
	private String imageURL;
	@DatabaseField
	private String thumbnailURL;
	@DatabaseField
	private String videoURL;
	@DatabaseField
	private String eID;
	/**
	 * DATE_LONG keeps both dates as millisecond numbers in the postedDate and modified columns.
	 */
	@DatabaseField(columnName = "postedDate", dataType = DataType.DATE_LONG)
	private Date posted;
	@DatabaseField(columnName = "modified", dataType = DataType.DATE_LONG)
	private Date modified;

	public static Article fromJSON(JSONObject json, Feed feed)
	{
		Article article = new Article();
		article.id = json.optInt("id");
		article.feed = feed;
		article.title = text(json, "title");
		article.author = text(json, "author");
		article.link = text(json, "link");
		article.imageURL = text(json, "imageURL");
		article.thumbnailURL = text(json, "thumbnailURL");
		article.videoURL = text(json, "videoURL");
		article.eID = text(json, "eID");
		// An absent field passes null, not "", to parseDateTime.
		article.posted = DateUtil.parseDateTime(json.optString("posted", null));
		article.modified = DateUtil.parseDateTime(json.optString("modified", null));
		return article;
	}

	public Feed getFeed()
	{
		return feed;
	}

	public String getTitle()
	{
		return title;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getLink()
	{
		return link;
	}

	public String getImageURL()
	{
		return imageURL;
	}

	public String getThumbnailURL()
	{
		return thumbnailURL;
	}

	public String getVideoURL()
	{
		return videoURL;
	}

	public String geteID()
	{
		return eID;
	}

	public Date getPosted()
	{
		return posted;
	}

	public Date getModified()
	{
		return modified;
	}
}
