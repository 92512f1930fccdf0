-- Views the media provider and its callers read; the tables are made by Room (MediaDatabase_Impl).
-- Run on every open of the database, so each view is made only when missing.
CREATE VIEW IF NOT EXISTS MediaInfo AS SELECT Media.*, Sources.Type AS SourceType,
 Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
 Albums.Name AS AlbumName, Albums.SortName AS SortAlbumName, Albums.DateAdded AS AlbumDateAdded, Albums.Pinned AS AlbumPinned,
 Albums.ArtistId AS AlbumArtistId, AlbumArtists.Name AS AlbumArtistName, AlbumArtists.SortName AS SortAlbumArtistName,
 Genres.Name AS GenreName, Genres.SortName AS SortGenreName, Composers.Name AS ComposerName, Composers.SortName AS SortComposerName,
 IFNULL(Artwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath, AlbumArtwork.LocalPath AS AlbumArtworkLocalPath,
 AlbumArtwork.VibrantColor AS AlbumArtworkVibrantColor
 FROM Media LEFT JOIN Sources ON Media.SourceId=Sources._id LEFT JOIN Artists ON Media.ArtistId=Artists._id
 LEFT JOIN Albums ON Media.AlbumId=Albums._id LEFT JOIN Artists AS AlbumArtists ON Albums.ArtistId=AlbumArtists._id
 LEFT JOIN Genres ON Media.GenreId=Genres._id LEFT JOIN Composers ON Media.ComposerId=Composers._id
 LEFT JOIN Artwork ON Media.ArtworkId=Artwork._id LEFT JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id;
CREATE VIEW IF NOT EXISTS ArtistInfo AS SELECT Artists._id, Artists.Name, Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
 Artists.DateAdded, Artists.Pinned, Artists.Flags, Artwork.LocalPath AS ArtworkLocalPath, COUNT(*) AS MediaCount,
 COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount, MAX(MediaInfo.SourceType) AS MaxSourceType
 FROM Artists JOIN MediaInfo ON MediaInfo.ArtistId=Artists._id LEFT JOIN Artwork ON Artists.ArtworkId=Artwork._id GROUP BY Artists._id;
CREATE VIEW IF NOT EXISTS LocalArtistInfo AS SELECT Artists._id, Artists.Name, Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
 Artists.DateAdded, Artists.Pinned, Artists.Flags, Artwork.LocalPath AS ArtworkLocalPath, COUNT(*) AS MediaCount,
 COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount, MAX(MediaInfo.SourceType) AS MaxSourceType
 FROM Artists JOIN MediaInfo ON MediaInfo.ArtistId=Artists._id LEFT JOIN Artwork ON Artists.ArtworkId=Artwork._id
 WHERE MediaInfo.LocalPath IS NOT NULL GROUP BY Artists._id;
CREATE VIEW IF NOT EXISTS AlbumArtistInfo AS SELECT Artists._id, Artists.Name, Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
 Artists.DateAdded, Artists.Pinned, Artists.Flags, Artwork.LocalPath AS ArtworkLocalPath, COUNT(*) AS MediaCount,
 COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount, MAX(MediaInfo.SourceType) AS MaxSourceType
 FROM Artists JOIN MediaInfo ON MediaInfo.AlbumArtistId=Artists._id LEFT JOIN Artwork ON Artists.ArtworkId=Artwork._id GROUP BY Artists._id;
CREATE VIEW IF NOT EXISTS LocalAlbumArtistInfo AS SELECT Artists._id, Artists.Name, Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
 Artists.DateAdded, Artists.Pinned, Artists.Flags, Artwork.LocalPath AS ArtworkLocalPath, COUNT(*) AS MediaCount,
 COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount, MAX(MediaInfo.SourceType) AS MaxSourceType
 FROM Artists JOIN MediaInfo ON MediaInfo.AlbumArtistId=Artists._id LEFT JOIN Artwork ON Artists.ArtworkId=Artwork._id
 WHERE MediaInfo.LocalPath IS NOT NULL GROUP BY Artists._id;
CREATE VIEW IF NOT EXISTS AlbumInfo AS SELECT AlbumId AS _id, AlbumDateAdded AS DateAdded, AlbumName, SortAlbumName,
 AlbumArtistId AS ArtistId, AlbumArtistName AS ArtistName, SortAlbumArtistName AS SortArtistName, COUNT(*) AS MediaCount,
 MAX(Year) AS Year, AlbumArtworkLocalPath AS ArtworkLocalPath, AlbumArtworkVibrantColor AS ArtworkVibrantColor,
 MAX(SourceType) AS MaxSourceType, AlbumPinned AS Pinned FROM MediaInfo WHERE AlbumId IS NOT NULL GROUP BY AlbumId;
CREATE VIEW IF NOT EXISTS LocalAlbumInfo AS SELECT AlbumId AS _id, AlbumDateAdded AS DateAdded, AlbumName, SortAlbumName,
 AlbumArtistId AS ArtistId, AlbumArtistName AS ArtistName, SortAlbumArtistName AS SortArtistName, COUNT(*) AS MediaCount,
 MAX(Year) AS Year, AlbumArtworkLocalPath AS ArtworkLocalPath, AlbumArtworkVibrantColor AS ArtworkVibrantColor,
 MAX(SourceType) AS MaxSourceType, AlbumPinned AS Pinned FROM MediaInfo WHERE AlbumId IS NOT NULL AND LocalPath IS NOT NULL GROUP BY AlbumId;
CREATE VIEW IF NOT EXISTS GenreInfo AS SELECT Genres._id, Genres.Name, Genres.Name AS GenreName, Genres.SortName AS SortGenreName,
 Genres.DateAdded, Genres.Pinned, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount, MAX(MediaInfo.SourceType) AS MaxSourceType
 FROM Genres JOIN MediaInfo ON MediaInfo.GenreId=Genres._id GROUP BY Genres._id;
CREATE VIEW IF NOT EXISTS LocalGenreInfo AS SELECT Genres._id, Genres.Name, Genres.Name AS GenreName, Genres.SortName AS SortGenreName,
 Genres.DateAdded, Genres.Pinned, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount, MAX(MediaInfo.SourceType) AS MaxSourceType
 FROM Genres JOIN MediaInfo ON MediaInfo.GenreId=Genres._id WHERE MediaInfo.LocalPath IS NOT NULL GROUP BY Genres._id;
CREATE VIEW IF NOT EXISTS ComposerInfo AS SELECT Composers._id, Composers.Name, Composers.Name AS ComposerName, Composers.SortName AS SortComposerName,
 Composers.DateAdded, Composers.Pinned, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount, MAX(MediaInfo.SourceType) AS MaxSourceType
 FROM Composers JOIN MediaInfo ON MediaInfo.ComposerId=Composers._id GROUP BY Composers._id;
CREATE VIEW IF NOT EXISTS LocalComposerInfo AS SELECT Composers._id, Composers.Name, Composers.Name AS ComposerName, Composers.SortName AS SortComposerName,
 Composers.DateAdded, Composers.Pinned, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount, MAX(MediaInfo.SourceType) AS MaxSourceType
 FROM Composers JOIN MediaInfo ON MediaInfo.ComposerId=Composers._id WHERE MediaInfo.LocalPath IS NOT NULL GROUP BY Composers._id;
CREATE VIEW IF NOT EXISTS CollectionInfo AS SELECT Collections.*, Artwork.LocalPath AS ArtworkLocalPath,
 (SELECT COUNT(*) FROM Collection_Media WHERE Collection_Media.CollectionId=Collections._id) AS MediaCount
 FROM Collections LEFT JOIN Artwork ON Collections.ArtworkId=Artwork._id;
CREATE VIEW IF NOT EXISTS FolderInfo AS SELECT Folders.*,
 (SELECT COUNT(*) FROM Folders AS Children WHERE Children.ParentId=Folders._id) AS FolderCount,
 (SELECT COUNT(*) FROM Media WHERE Media.FolderId=Folders._id) AS MediaCount FROM Folders;
-- A source that goes (an unlinked cloud account) takes its media with it.
CREATE TRIGGER IF NOT EXISTS SourceDeleted AFTER DELETE ON Sources BEGIN DELETE FROM Media WHERE SourceId=old._id; END;
