/*
 * Defines and checks a four-table SQLite schema (team, block, navi, sortie) through Room, and
 * hands out one lazily built data-access object per getter. createOpenHelper wraps a
 * RoomOpenHelper delegate in the platform open-helper factory taken from the
 * DatabaseConfiguration. Room then calls the delegate's hooks to create, drop, migrate, validate
 * and open the database. onOpen stores the live database and starts the invalidation tracker built
 * by createInvalidationTracker, which watches the same four tables. The four getters share this
 * instance as their lock and each caches its object in a volatile field.
 */
package com.ixdenix.ags.repo.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.farm.BlockDaoImpl;
import app.farm.BufferedSorties;
import app.farm.DrugDao;
import app.farm.NaviDao;
import app.farm.NaviDaoImpl;
import app.farm.SortieDaoImpl;
import app.farm.TeamDaoImpl;
import app.farm.TrackPlanDao;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each of these four volatile fields caches one data-access object; each is null until its
   * getter first runs, then holds the same instance for the life of this database.
   */
  private volatile TrackPlanDao sortieDao;

  private volatile BufferedSorties blockDao;

  private volatile NaviDao naviDao;

  private volatile DrugDao teamDao;

  /**
   * Builds the helper Room uses to open the file; config.name names the file and
   * config.sqliteOpenHelperFactory chooses the helper implementation.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 13
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
      // Runs before any migration step, so full-text-search sync triggers are removed first and
      // cannot fire against tables being changed.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Creates the full current schema on a fresh file; IF NOT EXISTS makes each statement a
      // no-op for tables that are already present.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each _id is an AUTOINCREMENT key, so SQLite hands out growing row ids and does not reuse
        // them after a delete.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `team` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `team_id` INTEGER NOT NULL, `team_name` TEXT NOT NULL)");
        // farmer_name and farmer_phone are the only columns here that may be NULL; the validation
        // below expects exactly this nullability.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `block` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tool` INTEGER NOT NULL, `type` INTEGER NOT NULL, `block_name` TEXT NOT NULL, `area` REAL NOT NULL, `boundary` TEXT NOT NULL, `calib_point` TEXT NOT NULL, `remote_block_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `group_id` INTEGER NOT NULL, `farmer_name` TEXT, `farmer_phone` TEXT, `altitude` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL)");
        // Non-unique index on (lat, lng); validation checks for it by this exact name.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_block_lat_lng` ON `block` (`lat`, `lng`)");
        // mode is the only column across all four tables with a default; inserts that omit it get
        // 1, and validation expects the default string "1".
        _db.execSQL("CREATE TABLE IF NOT EXISTS `navi` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mode` INTEGER NOT NULL DEFAULT 1, `track` TEXT NOT NULL, `width` REAL NOT NULL, `height` REAL NOT NULL, `speed` REAL NOT NULL, `drug_qty` REAL NOT NULL, `drug_fix` INTEGER NOT NULL, `remote_block_id` INTEGER NOT NULL, `remote_plan_id` INTEGER NOT NULL, `local_block_id` INTEGER NOT NULL, `plan_param` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `need_update` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sortie` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sortie` INTEGER NOT NULL, `sprayWidth` REAL NOT NULL, `crop` INTEGER NOT NULL, `drug` REAL NOT NULL, `work_area` REAL NOT NULL, `track` TEXT NOT NULL, `routes` TEXT NOT NULL, `pos` TEXT NOT NULL, `local_plan_id` INTEGER NOT NULL, `local_block_id` INTEGER NOT NULL, `remote_plan_id` INTEGER NOT NULL, `remote_block_id` INTEGER NOT NULL, `additional` TEXT NOT NULL, `drone_id` TEXT NOT NULL, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `percent` INTEGER NOT NULL, `odometer` INTEGER NOT NULL, `group_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, `uploaded_vendor` INTEGER NOT NULL)");
        // Unique on (drone_id, sortie): inserting a second row with the same pair fails unless the
        // insert uses a conflict strategy such as replace or ignore.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sortie_drone_id_sortie` ON `sortie` (`drone_id`, `sortie`)");
        // Room's bookkeeping table, with a single row whose id is 42.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same string that is passed as the identity hash to RoomOpenHelper below; Room
        // compares the two when it opens an existing file.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6e93296b3f313854efcf21b5e6b6bc30')");
      }

      // Used for destructive migration: the four tables are dropped but room_master_table is left,
      // and createAllTables then rebuilds them.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `team`");
        _db.execSQL("DROP TABLE IF EXISTS `block`");
        _db.execSQL("DROP TABLE IF EXISTS `navi`");
        _db.execSQL("DROP TABLE IF EXISTS `sortie`");
        // Callbacks are told after the drops, so any onDestructiveMigration handler sees the
        // tables already gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs only when the file is first created, after createAllTables, and passes the new
      // database to each registered callback in list order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, including the first.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker starts, because the tracker and later queries
        // work through it.
        mDatabase = _db;
        // Starts tracking before user callbacks run, so changes made in their onOpen are recorded.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Left empty: nothing has to be restored after a migration step.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each table's expected shape with what TableInfo.read finds in the file, in the
      // order team, block, navi, sortie, and returns at the first mismatch with both descriptions
      // in the message.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The HashMap capacity equals the column count, here 3 for team.
        final HashMap<String, TableInfo.Column> _columnsTeam = new HashMap<String, TableInfo.Column>(3);
        // The Column arguments are name, type affinity, not-null flag, primary-key position and
        // default. Only _id carries position 1; the 0 on the other columns means they are not part
        // of the key.
        _columnsTeam.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsTeam.put("team_id", new TableInfo.Column("team_id", "INTEGER", true, 0, null, 1));
        _columnsTeam.put("team_name", new TableInfo.Column("team_name", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTeam = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTeam = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTeam = new TableInfo("team", _columnsTeam, _foreignKeysTeam, _indicesTeam);
        // Reads the live column, index and foreign-key data for "team"; a missing table yields a
        // TableInfo that fails the equality check.
        final TableInfo _existingTeam = TableInfo.read(_db, "team");
        // Equality covers columns, foreign keys and indices, so changing a name, type,
        // nullability, default or index in createAllTables without changing the matching line here
        // fails validation.
        if (!_infoTeam.equals(_existingTeam)) {
          return new RoomOpenHelper.ValidationResult(false, "team(com.ixdenix.ags.repo.db.LocalGroup).\n"
                  + " Expected:\n" + _infoTeam + "\n"
                  + " Found:\n" + _existingTeam);
        }
        final HashMap<String, TableInfo.Column> _columnsBlock = new HashMap<String, TableInfo.Column>(17);
        _columnsBlock.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsBlock.put("tool", new TableInfo.Column("tool", "INTEGER", true, 0, null, 1));
        _columnsBlock.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsBlock.put("block_name", new TableInfo.Column("block_name", "TEXT", true, 0, null, 1));
        _columnsBlock.put("area", new TableInfo.Column("area", "REAL", true, 0, null, 1));
        _columnsBlock.put("boundary", new TableInfo.Column("boundary", "TEXT", true, 0, null, 1));
        _columnsBlock.put("calib_point", new TableInfo.Column("calib_point", "TEXT", true, 0, null, 1));
        _columnsBlock.put("remote_block_id", new TableInfo.Column("remote_block_id", "INTEGER", true, 0, null, 1));
        _columnsBlock.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
        _columnsBlock.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 0, null, 1));
        // The false not-null flag must match the missing NOT NULL on farmer_name in the CREATE
        // statement above.
        _columnsBlock.put("farmer_name", new TableInfo.Column("farmer_name", "TEXT", false, 0, null, 1));
        _columnsBlock.put("farmer_phone", new TableInfo.Column("farmer_phone", "TEXT", false, 0, null, 1));
        _columnsBlock.put("altitude", new TableInfo.Column("altitude", "TEXT", true, 0, null, 1));
        _columnsBlock.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
        _columnsBlock.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, 1));
        _columnsBlock.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, 1));
        _columnsBlock.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlock = new HashSet<TableInfo.ForeignKey>(0);
        // The Index arguments are name, unique flag and column order; false here matches the plain
        // CREATE INDEX.
        final HashSet<TableInfo.Index> _indicesBlock = new HashSet<TableInfo.Index>(1);
        _indicesBlock.add(new TableInfo.Index("index_block_lat_lng", false, Arrays.asList("lat", "lng")));
        final TableInfo _infoBlock = new TableInfo("block", _columnsBlock, _foreignKeysBlock, _indicesBlock);
        final TableInfo _existingBlock = TableInfo.read(_db, "block");
        if (!_infoBlock.equals(_existingBlock)) {
          return new RoomOpenHelper.ValidationResult(false, "block(com.ixdenix.ags.repo.db.LocalBlock).\n"
                  + " Expected:\n" + _infoBlock + "\n"
                  + " Found:\n" + _existingBlock);
        }
        final HashMap<String, TableInfo.Column> _columnsNavi = new HashMap<String, TableInfo.Column>(14);
        _columnsNavi.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        // Fifth argument "1" is the expected default, matching DEFAULT 1 in the navi CREATE
        // statement.
        _columnsNavi.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, "1", 1));
        _columnsNavi.put("track", new TableInfo.Column("track", "TEXT", true, 0, null, 1));
        _columnsNavi.put("width", new TableInfo.Column("width", "REAL", true, 0, null, 1));
        _columnsNavi.put("height", new TableInfo.Column("height", "REAL", true, 0, null, 1));
        _columnsNavi.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
        _columnsNavi.put("drug_qty", new TableInfo.Column("drug_qty", "REAL", true, 0, null, 1));
        _columnsNavi.put("drug_fix", new TableInfo.Column("drug_fix", "INTEGER", true, 0, null, 1));
        _columnsNavi.put("remote_block_id", new TableInfo.Column("remote_block_id", "INTEGER", true, 0, null, 1));
        _columnsNavi.put("remote_plan_id", new TableInfo.Column("remote_plan_id", "INTEGER", true, 0, null, 1));
        _columnsNavi.put("local_block_id", new TableInfo.Column("local_block_id", "INTEGER", true, 0, null, 1));
        _columnsNavi.put("plan_param", new TableInfo.Column("plan_param", "TEXT", true, 0, null, 1));
        _columnsNavi.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
        _columnsNavi.put("need_update", new TableInfo.Column("need_update", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNavi = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNavi = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNavi = new TableInfo("navi", _columnsNavi, _foreignKeysNavi, _indicesNavi);
        final TableInfo _existingNavi = TableInfo.read(_db, "navi");
        if (!_infoNavi.equals(_existingNavi)) {
          return new RoomOpenHelper.ValidationResult(false, "navi(com.ixdenix.ags.repo.db.LocalPlan).\n"
                  + " Expected:\n" + _infoNavi + "\n"
                  + " Found:\n" + _existingNavi);
        }
        final HashMap<String, TableInfo.Column> _columnsSortie = new HashMap<String, TableInfo.Column>(23);
        _columnsSortie.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsSortie.put("sortie", new TableInfo.Column("sortie", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("sprayWidth", new TableInfo.Column("sprayWidth", "REAL", true, 0, null, 1));
        _columnsSortie.put("crop", new TableInfo.Column("crop", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("drug", new TableInfo.Column("drug", "REAL", true, 0, null, 1));
        _columnsSortie.put("work_area", new TableInfo.Column("work_area", "REAL", true, 0, null, 1));
        _columnsSortie.put("track", new TableInfo.Column("track", "TEXT", true, 0, null, 1));
        _columnsSortie.put("routes", new TableInfo.Column("routes", "TEXT", true, 0, null, 1));
        _columnsSortie.put("pos", new TableInfo.Column("pos", "TEXT", true, 0, null, 1));
        _columnsSortie.put("local_plan_id", new TableInfo.Column("local_plan_id", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("local_block_id", new TableInfo.Column("local_block_id", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("remote_plan_id", new TableInfo.Column("remote_plan_id", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("remote_block_id", new TableInfo.Column("remote_block_id", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("additional", new TableInfo.Column("additional", "TEXT", true, 0, null, 1));
        _columnsSortie.put("drone_id", new TableInfo.Column("drone_id", "TEXT", true, 0, null, 1));
        _columnsSortie.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("percent", new TableInfo.Column("percent", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("odometer", new TableInfo.Column("odometer", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, 1));
        _columnsSortie.put("uploaded_vendor", new TableInfo.Column("uploaded_vendor", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSortie = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSortie = new HashSet<TableInfo.Index>(1);
        // The unique flag true, with the column order drone_id then sortie, matches the CREATE
        // UNIQUE INDEX; swapping the order makes validation fail.
        _indicesSortie.add(new TableInfo.Index("index_sortie_drone_id_sortie", true, Arrays.asList("drone_id", "sortie")));
        final TableInfo _infoSortie = new TableInfo("sortie", _columnsSortie, _foreignKeysSortie, _indicesSortie);
        final TableInfo _existingSortie = TableInfo.read(_db, "sortie");
        if (!_infoSortie.equals(_existingSortie)) {
          return new RoomOpenHelper.ValidationResult(false, "sortie(com.ixdenix.ags.repo.db.LocalSortie).\n"
                  + " Expected:\n" + _infoSortie + "\n"
                  + " Found:\n" + _existingSortie);
        }
        // Reached only after all four tables compare equal.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6e93296b3f313854efcf21b5e6b6bc30", "7b05b8dab7b4b5d566ba27e888fad17a");
    // The second hash given to RoomOpenHelper above is passed with the identity hash; neither is
    // read anywhere else shown here.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the concrete helper; Room opens the file through
    // it later, which triggers the delegate hooks.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Room calls this once to build the tracker that onOpen starts.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the four tracked tables; both maps are empty because no shadow (FTS) tables or views
    // are declared.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "team","block","navi","sortie");
  }

  /**
   * Double-checked lazy creation: the unsynchronized read skips the lock once the field is set.
   * Inside the lock the null check is repeated so that two racing threads still build only one
   * BlockDaoImpl. The volatile field makes the finished object visible to other threads.
   */
  @Override
  public TrackPlanDao getSortieDao() {
    if (sortieDao != null) {
      return sortieDao;
    } else {
      // Locks on this database instance, shared by all four getters, so building one data-access
      // object briefly blocks the other getters.
      synchronized(this) {
        if(sortieDao == null) {
          sortieDao = new BlockDaoImpl(this);
        }
        return sortieDao;
      }
    }
  }

  /**
   * Same lazy pattern as getSortieDao; builds a TeamDaoImpl bound to this database and returns it
   * as a BufferedSorties.
   */
  @Override
  public BufferedSorties getBlockDao() {
    if (blockDao != null) {
      return blockDao;
    } else {
      synchronized(this) {
        if(blockDao == null) {
          blockDao = new TeamDaoImpl(this);
        }
        return blockDao;
      }
    }
  }

  /**
   * Same lazy pattern; builds a NaviDaoImpl on first use and returns that same instance
   * afterwards.
   */
  @Override
  public NaviDao getNaviDao() {
    if (naviDao != null) {
      return naviDao;
    } else {
      synchronized(this) {
        if(naviDao == null) {
          naviDao = new NaviDaoImpl(this);
        }
        return naviDao;
      }
    }
  }

  /**
   * Same lazy pattern; builds a SortieDaoImpl and returns it as a DrugDao.
   */
  @Override
  public DrugDao getTeamDao() {
    if (teamDao != null) {
      return teamDao;
    } else {
      synchronized(this) {
        if(teamDao == null) {
          teamDao = new SortieDaoImpl(this);
        }
        return teamDao;
      }
    }
  }
}
