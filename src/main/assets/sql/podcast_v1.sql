-- Schema of the podcast provider (DtPodcastDatabase.sqlite3), run when the database is made and on every open:
-- each table, view and trigger is made only when missing. An episode is listened once it has played to its end
-- (PlayCount) or was marked listened (its play positions set past any end, Long.MAX_VALUE).
CREATE TABLE IF NOT EXISTS Podcast (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, TitlePrefix TEXT, Description TEXT,
 Author TEXT, ImageUri TEXT, ArtworkPath TEXT, FeedUrl TEXT NOT NULL UNIQUE, Featured INTEGER NOT NULL DEFAULT 0,
 NextUpdate DATETIME, LastUpdate DATETIME, ETag TEXT, Username TEXT, Password TEXT);
CREATE TABLE IF NOT EXISTS Episode (_id INTEGER PRIMARY KEY AUTOINCREMENT, PodcastId INTEGER NOT NULL, Title TEXT, TitlePrefix TEXT,
 Synopsis TEXT, SourceUri TEXT NOT NULL, Type TEXT, Size INTEGER NOT NULL DEFAULT 0, Duration INTEGER NOT NULL DEFAULT 0,
 PublicationDate DATETIME, Location TEXT, PartialLocation TEXT, Pinned INTEGER NOT NULL DEFAULT 0, IsNew INTEGER NOT NULL DEFAULT 0,
 Rating INTEGER NOT NULL DEFAULT 0, PlayCount INTEGER NOT NULL DEFAULT 0, LastPlayPosition INTEGER NOT NULL DEFAULT 0,
 FurthestPlayPosition INTEGER NOT NULL DEFAULT 0);
CREATE INDEX IF NOT EXISTS EpisodePodcastId ON Episode (PodcastId);
CREATE TABLE IF NOT EXISTS Subscription (_id INTEGER PRIMARY KEY AUTOINCREMENT, PodcastId INTEGER NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS RelatedPodcasts (_id INTEGER PRIMARY KEY AUTOINCREMENT, Podcast1Id INTEGER NOT NULL, Podcast2Id INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS SearchHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, SearchTerms TEXT, CategoryId INTEGER, LastUpdate DATETIME);
CREATE TABLE IF NOT EXISTS SearchResult (_id INTEGER PRIMARY KEY AUTOINCREMENT, SearchId INTEGER NOT NULL, PodcastId INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS PropertyRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT, Key TEXT NOT NULL UNIQUE, Value TEXT);
CREATE VIEW IF NOT EXISTS EpisodeDetail AS SELECT Episode.*,
 CASE WHEN Episode.TitlePrefix IS NULL THEN Episode.Title ELSE Episode.TitlePrefix || ' ' || Episode.Title END AS FullTitle,
 CASE WHEN Podcast.TitlePrefix IS NULL THEN Podcast.Title ELSE Podcast.TitlePrefix || ' ' || Podcast.Title END AS PodcastTitle,
 Podcast.ArtworkPath AS PodcastArtworkPath, Podcast.ImageUri AS PodcastArtworkUri, Podcast.Description AS PodcastDescription,
 (SELECT COUNT(*) FROM Subscription WHERE Subscription.PodcastId=Episode.PodcastId) AS PodcastSubscribed,
 (Episode.PlayCount=0 AND Episode.FurthestPlayPosition<9223372036854775807) AS Unlistened
 FROM Episode LEFT JOIN Podcast ON Episode.PodcastId=Podcast._id;
CREATE VIEW IF NOT EXISTS PodcastDetail AS SELECT Podcast.*,
 CASE WHEN Podcast.TitlePrefix IS NULL THEN Podcast.Title ELSE Podcast.TitlePrefix || ' ' || Podcast.Title END AS FullTitle,
 (SELECT COUNT(*) FROM Subscription WHERE Subscription.PodcastId=Podcast._id) AS SubscriptionCount,
 (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.Location IS NOT NULL) AS DownloadedCount,
 (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.PartialLocation IS NOT NULL) AS DownloadingCount,
 (SELECT COUNT(*) FROM SearchResult WHERE SearchResult.PodcastId=Podcast._id) AS SearchResultCount,
 (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id) AS EpisodeCount,
 (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.IsNew=1) AS NewCount,
 (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.PlayCount=0 AND Episode.FurthestPlayPosition<9223372036854775807) AS UnlistenedCount,
 (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.PlayCount=0 AND Episode.FurthestPlayPosition<9223372036854775807 AND Episode.Location IS NOT NULL) AS UnlistenedDownloadedCount
 FROM Podcast;
CREATE TRIGGER IF NOT EXISTS PodcastDetailDelete INSTEAD OF DELETE ON PodcastDetail BEGIN
 DELETE FROM Podcast WHERE _id=OLD._id;
END;
CREATE VIEW IF NOT EXISTS SearchResultDetail AS SELECT PodcastDetail.*, SearchResult.SearchId, SearchHistory.SearchTerms, SearchHistory.CategoryId
 FROM SearchResult JOIN PodcastDetail ON SearchResult.PodcastId=PodcastDetail._id JOIN SearchHistory ON SearchResult.SearchId=SearchHistory._id;
