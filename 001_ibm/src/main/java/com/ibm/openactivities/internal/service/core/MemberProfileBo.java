/*
 * Looks up a member profile and holds it as the current profile for later calls. Most lookups try
 * the local store (MemberProfileDao) first and then the server client from
 * OpenActivitiesClientFactoryImpl.getServerService(); openByLoginName asks the server first. A
 * profile found only on the server is inserted locally or matched to a local record before it is
 * held. Every openBy* method that finds a profile ends in open(profile, fields), which sets _data.
 * getMemberId, save, purge and updateLocale read _data, so an open must come first. Server errors
 * during a lookup are traced and swallowed, so the lookup simply continues without a server
 * result.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.client.OpenActivitiesClient;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.OpenActivitiesClientFactoryImpl;
import com.ibm.openactivities.internal.service.store.interfaces.MemberProfileDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.BitSet;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

/**
 * 
 * SC (Social Context) BO for Member profiles
 *
 */
public class MemberProfileBo extends BaseBo {
    /**
     * Messages for this class's errors and info logs; the shared bundle below supplies the exists
     * and not-exist messages used by createProfile, deleteProfile and
     * updateProfile(MemberProfile).
     */
    private static ResourceBundleHelper _rbh = new ResourceBundleHelper(MemberProfileBo.class);
    // Shared resource bundle
    private static ResourceBundleHelper _resources = CSResourceBundle.getResourceHelper();
    
    /**
     * Set in the constructor and used for every store access in this object.
     */
    private MemberProfileDao _dao = null;
    /**
     * The current profile: null until an open call, replaced by each open.
     * updateProfile(MemberProfile), createProfile and deleteProfile also overwrite it while they
     * work.
     */
    private MemberProfile _data = null;
    /**
     * Read only by openByName, to decide whether a not-found warning is logged.
     */
    private boolean _doLogError = true;


    /**
     * Holds the given profile directly, with no store or server lookup.
     */
    protected MemberProfileBo(ExecutionContext ec, MemberProfile mp, BitSet fields) throws OpenActivitiesException {
        this(ec);
        open(mp, fields);
    }

    /**
     * Only fetches the DAO; no profile is held until one of the open methods runs.
     */
    public MemberProfileBo(ExecutionContext ec) throws OpenActivitiesException {
        super(ec);
        _dao = getDaoFactory().getMemberProfileDao();
    }

    /**
     * Retrieves the member id for "this" object.
     * 
     * @return
     * @throws OpenActivitiesException
     */
    public String getMemberId() throws OpenActivitiesException {
        return _data.getMemberId();
    }

    protected MemberProfile getDataObject() {
        return _data;
    }

    /**
     * Same as openByExId(exId, false, null): the last login is not touched.
     */
    public void openByExId(String exId) throws OpenActivitiesException {
        openByExId(exId, false, null);
    }
    
    /**
     * Open the Member profile from our local store by memberId
     * @param memberId id which we are looking for
     * @param fields fields to retrieve
     * @throws OpenActivitiesException
     */
    public void openByMemberId(String memberId, BitSet fields) throws OpenActivitiesException {

        // Local store first; the server is asked only when the member id is unknown locally.
        MemberProfile m = _dao.getMemberProfile(memberId);
        
        if (m == null) {
            // A null client means no server is configured, so only the local result counts.
            OpenActivitiesClient svr = OpenActivitiesClientFactoryImpl.getServerService();
            if (svr != null) {
                try {
                    m = svr.getMemberProfileByMemberId(memberId);
                }
                catch (OpenActivitiesException e) {
                    // The failure is only traced; m stays null and leads to the NotFoundException
                    // below.
                    if (LogUtil.isTraceEnabled())
                        LogUtil.traceMessage("MemberProfileBo", "openByMemberId", "Unable to access server data: " + e.toString());
                }
                if (m != null) {
                    // The server copy is stored or matched locally, with the member id used only
                    // as the log label and no login update.
                    addLocalMemberProfile(m, memberId, false);
                }
            }
        }
        // Member does not exist locally or on the server
        if (m == null) {
            // Unlike openByExId and openByEmail, this lookup throws instead of opening null.
            String err = _rbh.getString("err.profile.member.not.found", memberId);
            LogUtil.getLogger().logp(Level.WARNING, "MemberProfileBo", "openByMemberId", err);
            throw new NotFoundException(err);
        }
        open(m, fields);
    }

    /**
     * Open the Member profile by external id
     * @param exId unique external Id
     * @param updateLogin Update the last login field
     * @param fields fields to retrieve
     * @throws OpenActivitiesException
     */
    public void openByExId(String exId, boolean updateLogin, BitSet fields) throws OpenActivitiesException {
        
        // Local lookup by external id; the last login is written here only on a local hit, while
        // the server path hands updateLogin on to addLocalMemberProfile.
        MemberProfile m = _dao.getMemberProfileByExId(exId);
        
        if (m != null) {
            if (updateLogin) {
                m.setLastLogin( new Date(System.currentTimeMillis()) );
                _dao.updateLastLogin(m.getMemberId(), m.getLastLogin());
            }
        }
        else {
            OpenActivitiesClient svr = OpenActivitiesClientFactoryImpl.getServerService();
            if (svr != null) {
                try {
                    m = svr.getMemberProfileByExId(exId);
                }
                catch (OpenActivitiesException e) {
                    if (LogUtil.isTraceEnabled())
                        LogUtil.traceMessage("MemberProfileBo", "openByExId", "Unable to access server: " + e.toString());
                }
                // m is the same object that addLocalMemberProfile changes, so the ids it copies
                // from a matching local record are what gets opened.
                if (m != null) {
                    if (LogUtil.isTraceEnabled()) {
                        String x = "Server profile for " +exId +" located - ex id=" +m.getExId() +", member id=" +m.getMemberId();
                        LogUtil.traceMessage("MemberProfileBo", "openByExId", x);
                    }
                    addLocalMemberProfile(m, exId, updateLogin);
                }
            }
        }
        // When neither source has the profile, m is null and is opened as is; no exception is
        // thrown here.
        open(m, fields);
    }

    public void openByLoginName(String loginName) throws OpenActivitiesException {
        openByLoginName(loginName, false, null);
    }

    public void openByLoginName(String loginName, boolean updateLogin) throws OpenActivitiesException {
        openByLoginName(loginName, updateLogin, null);
    }

    public void openByLoginName(String loginName, BitSet fields) throws OpenActivitiesException {
        openByLoginName(loginName, false, fields);
    }

    /**
     * Open the Member profile by login name.  We will check to see if this user is alreay a member locally based
     * on the Id that we get from running the connections service.  If we locally find that user does not yet exist,
     * but Connections shows we already do, we will add the local profile to openactivities.
     * 
     * @param loginName login Id of the user who is logging in
     * @param updateLogin set to true if we want to update the last login
     * @param fields fields to return, if null is specified, we will return all fields
     * @throws OpenActivitiesException
     */
    public void openByLoginName(String loginName, boolean updateLogin, BitSet fields) throws OpenActivitiesException {
        
        // conMp holds the server profile and dbMp the matching local record, if any.
        MemberProfile conMp = null, dbMp = null;
        
        // The server is asked first because the local record is keyed by the external id that the
        // server profile supplies.
        OpenActivitiesClient svr = OpenActivitiesClientFactoryImpl.getServerService();
        if (svr != null) {
            try {
                conMp = svr.getMemberProfileByLoginName(loginName);
            }
            catch (OpenActivitiesException e) {
                if (LogUtil.isTraceEnabled())
                    LogUtil.traceMessage("MemberProfileBo", "openByLoginName", "Unable to access server data: " + e.toString());
            }
        }
        
        // Without a server profile (no client, or the call failed) the method returns without
        // calling open, so _data keeps its previous value.
        if (conMp != null) {
            // The external id is the local key; the member id stands in when the server profile
            // has none.
            String id = conMp.getExId();
            if (id == null)
                id = conMp.getMemberId();
            dbMp = _dao.getMemberProfileByExId(id);
            
            // No match by external id falls back to the email, which can find a local record whose
            // external id differs.
            if (dbMp == null) {
                // check by email
                String email = conMp.getEmail();
                if (email != null && email.length() > 0) {
                    dbMp = _dao.getMemberProfileByEmail(email);
                }
            }
            // Not known locally: the server profile becomes a new local record, with its last
            // login set before the insert.
            if (dbMp == null) {
                if (updateLogin) {
                    conMp.setLastLogin( new Date(System.currentTimeMillis()) );
                }
                // Missing ids are filled so the insert always has both; a new id is generated and
                // the external id copies it.
                if (conMp.getMemberId() == null)
                    conMp.setMemberId(generateUuid());
                if (conMp.getExId() == null)
                    conMp.setExId(conMp.getMemberId());
                
                // Records inserted here are never flagged dynamic, so the three-argument
                // updateProfile will not overwrite them later.
                conMp.setDynamicMember(false);
                _dao.insert(conMp);
                LogUtil.getLogger().logp(Level.INFO, "MemberProfileBo", "openByLoginName",
                        _rbh.getString("info.user.member.profile.added", loginName));
                open(conMp, fields);
            }
            else {
                // Push the db ids into the conn mp.  If we matched on email,
                // it's possible the external id does not match.
                conMp.setExId(dbMp.getExId());
                // After this, conMp and dbMp carry the same ids, which the id checks in
                // updateProfile require.
                conMp.setMemberId(dbMp.getMemberId());
                // A dynamic local member is refreshed from the server profile and opened with it.
                // Its last login is updated below.
                if (!dbMp.isDynamicMember()) {
                    // A non-dynamic local record is kept as stored and opened itself; the server
                    // data is not written.
                    open(dbMp, fields);
                }
                else {
                    // Refreshes the stored record from the server data with updateLogin false,
                    // since the login is written below.
                    updateProfile(conMp, dbMp, false);
                    open(conMp, fields);
                }
            }
            
            // dbMp is non-null only when a local record was found; a new record got its last login
            // before its insert.
            if (updateLogin && dbMp != null) {
                dbMp.setLastLogin( new Date(System.currentTimeMillis()) );
                _dao.updateLastLogin(dbMp.getMemberId(), dbMp.getLastLogin());
            }
        }
    }

    public void openByEmail(String email) throws OpenActivitiesException {
        openByEmail(email, false, null);
    }

    public void openByEmail(String email, boolean updateLogin) throws OpenActivitiesException {
        openByEmail(email, updateLogin, null);
    }

    public void openByEmail(String email, BitSet fields) throws OpenActivitiesException {
        openByEmail(email, false, fields);
    }

    /**
     * Open the Member profile by email
     * @param email email of the member
     * @param updateLogin set to true if we want to update the last login
     * @param fields fields to return, if null is specified, we will return all fields
     * @throws OpenActivitiesException
     */
    public void openByEmail(String email, boolean updateLogin, BitSet fields) throws OpenActivitiesException {
        
		// Local store by email first; the last login is written only on a local hit.
		MemberProfile m = _dao.getMemberProfileByEmail(email);
        
        if (m != null) {
            if (updateLogin) {
                m.setLastLogin( new Date(System.currentTimeMillis()) );
                _dao.updateLastLogin(m.getMemberId(), m.getLastLogin());
            }
        }
        else {
            OpenActivitiesClient svr = OpenActivitiesClientFactoryImpl.getServerService();
            if (svr != null) {
                try {
                    m = svr.getMemberProfileByEmail(email);
                }
                catch (OpenActivitiesException e) {
                    if (LogUtil.isTraceEnabled())
                        LogUtil.traceMessage("MemberProfileBo", "openByEmail", "Unable to access server: " + e.toString());
                }
            }
            else if (System.getProperty("oa.junit4.mpCreate", "").equals("yes")) {
                m = new MemberProfile();
                m.setDisplayName( System.getProperty("oa.junit4.mpName", null) );
                m.setEmail( email );
                m.setMemberId( System.getProperty("oa.junit4.mpID", null) );
                m.setExId( m.getMemberId() );
                System.setProperty("oa.junit4.mpCreate", "");
            }
            if (m != null) {
                if (LogUtil.isTraceEnabled()) {
                    String x = "Server profile for " +email +" located - ex id=" +m.getExId() +", member id=" +m.getMemberId();
                    LogUtil.traceMessage("MemberProfileBo", "openByEmail", x);
                }
                // The server or test profile is stored or matched locally; the email is used only
                // as the log label.
                addLocalMemberProfile(m, email, updateLogin);
            }           
        }
        
        // m is null when neither the store nor the server found the email; it is opened as is.
        open(m, fields);
    }

    /**
     * Add a profile to our local cache table if we have determined that it's not yet there.
     * 
     * @param conMp Connections mp
     * @param email of profile being added. this is for logging only
     * @param updateLogin set to true if we want to update the last login
     */
    private void addLocalMemberProfile(MemberProfile conMp, String email, boolean updateLogin) {
        
        // Matches only by external id (member id when there is none), with no email fallback as in
        // openByLoginName.
        String id = conMp.getExId();
    
        if (id == null)
            id = conMp.getMemberId();
        
        MemberProfile dbMp = _dao.getMemberProfileByExId(id);
        if (dbMp == null) {
            // No local record: the profile is inserted with ids filled in and the dynamic flag
            // cleared, as in openByLoginName.
            LogUtil.traceMessage("MemberProfileBo", "addLocalMemberProfile", "...not found locally by MemberId()");
            if (updateLogin) {
                conMp.setLastLogin( new Date(System.currentTimeMillis()) );
            }
            if (conMp.getMemberId() == null)
                conMp.setMemberId(generateUuid());
            if (conMp.getExId() == null)
                conMp.setExId(conMp.getMemberId());
            
            conMp.setDynamicMember(false);
            _dao.insert(conMp);
            LogUtil.getLogger().logp(Level.INFO, "MemberProfileBo", "addLocalMemberProfile",
                    _rbh.getString("info.user.member.profile.added", email));
        }
        else {
            LogUtil.traceMessage("MemberProfileBo", "addLocalMemberProfile", "...found locally by MemberId()");
            // The local ids are copied into the caller's object, so the caller opens the profile
            // under the ids already stored.
            conMp.setExId(dbMp.getExId());
            conMp.setMemberId(dbMp.getMemberId());
            // A failed refresh is logged at FINE and swallowed, so the caller still opens conMp.
            try {
                updateProfile(conMp, dbMp, updateLogin);
            }
            catch (OpenActivitiesException e) {
                LogUtil.getLogger().logp(Level.FINE, "MemberProfileBo", "addLocalMemberProfile", "updateProfile: " +e.toString());
            }
        }        
    }

    public void openByName(String name, int type) throws OpenActivitiesException {
        openByName(name, type, false, null);
    }

    public void openByName(String name, int type, boolean updateLogin) throws OpenActivitiesException {
        openByName(name, type, updateLogin, null);
    }

    /**
     * type selects the name kind; on the server, 0 is a login name and 1 a group name, and any
     * other type is resolved only locally. The last login is written only when exactly one local
     * profile matches.
     */
    public void openByName(String name, int type, boolean updateLogin, BitSet fields) throws OpenActivitiesException {
        
        MemberProfile conMp = null;
        MemberProfile dbMp = null;
        MemberProfile[] profiles = _dao.getMemberProfilesByName(name, type);
        
        // Two or more local profiles with the name are rejected rather than picking one.
        if (profiles.length > 1) {
            throw new OpenActivitiesException(_rbh.getString("err.more.than.one.member", name));
        }
        if (profiles.length == 1) {
            conMp = profiles[0];
            if (updateLogin) {
                conMp.setLastLogin( new Date(System.currentTimeMillis()) );
                _dao.updateLastLogin(conMp.getMemberId(), conMp.getLastLogin());
            }
        }
        else {
            // No local match, so the server or the test hook is tried.
            OpenActivitiesClient svr = OpenActivitiesClientFactoryImpl.getServerService();
            if (svr != null) {
                // Only member and group lookups are supported on the server
                try {
                    switch (type) {
                    case 0:
                        conMp = svr.getMemberProfileByLoginName(name);
                        break;
                    case 1:
                        conMp = svr.getGroupMemberProfileByName(name);
                        break;
                    default:
                        break;
                    }
                }
                catch (OpenActivitiesException e) {
                    if (LogUtil.isTraceEnabled())
                        LogUtil.traceMessage("MemberProfileBo", "openByName", "Unable to access server: " + e.toString());
                }
                if (conMp != null) {
                    // The looked-up name overwrites the server value: a name with "@" becomes the
                    // email, otherwise the display name.
                    if (name.contains("@")) {
                        conMp.setEmail(name);
                    }
                    else {
                        conMp.setDisplayName(name);
                    }
                }
            }
            else if (System.getProperty("oa.junit4.mpCreate", "").equals("yes")) {
                conMp = new MemberProfile();
                conMp.setDisplayName( name );
                conMp.setEmail( System.getProperty("oa.junit4.mpEmail", null) );
                System.setProperty("oa.junit4.mpCreate", "");
            }
            // Not found: the warning is logged only when setLogError left logging on, and null is
            // opened below; no exception is thrown.
            if (conMp == null) {
                String err = _rbh.getString("err.profile.member.not.found", name);
                if (isLogError())
                    LogUtil.getLogger().logp(Level.WARNING, "MemberProfileBo", "openByName", err);
            }
            else {
                // As in openByLoginName, the local record is matched by external id and then by
                // email.
                dbMp = _dao.getMemberProfileByExId(conMp.getExId());
                if (dbMp == null) {
                    // check by email
                    String email = conMp.getEmail();
                    if (email != null && email.length() > 0) {
                        dbMp = _dao.getMemberProfileByEmail(email);
                    }
                }

                if (dbMp != null) {
                    //Push the db into conMp for safekeeping
                    conMp.setExId(dbMp.getExId());
                    conMp.setMemberId(dbMp.getMemberId());
                    // Refreshes a dynamic local record; unlike addLocalMemberProfile, a failure
                    // here propagates to the caller.
                    updateProfile(conMp, dbMp, false);
                }
                else {
                    // New local record, non-dynamic, with ids generated when missing; the last
                    // login is not set on this path.
                    if (conMp.getMemberId() == null)
                        conMp.setMemberId(generateUuid());
                    if (conMp.getExId() == null)
                        conMp.setExId(conMp.getMemberId());
                
                    conMp.setDynamicMember(false);
                    _dao.insert(conMp);
                }
            }
        }
        open(conMp, fields);
    }

    protected void open(MemberProfile mp, BitSet fields) throws OpenActivitiesException {
        // The base open runs first with the field selection, then the profile becomes current.
        super.open(fields);
        _data = mp;
    }

    public void save() throws OpenActivitiesException {
        // Writes _data as held, including any changes made through toDataObject.
        _dao.update(_data);
    }

    public void updateLastLogin(String memberId, Date lastLogin) throws OpenActivitiesException {
        _dao.updateLastLogin(memberId, lastLogin);
    }
    
    public void updateCreated(String memberId, Date created) throws OpenActivitiesException {
        _dao.updateCreated(memberId, created);
    }
    
    public MemberProfile toDataObject() throws OpenActivitiesException {
        return _data;
    }

    public void purge() throws OpenActivitiesException {
        _dao.purge(_data.getMemberId());
        close();
    }

    /**
     * A null locale is ignored.
     */
    public void updateLocale(Locale locale) {
        if ( locale != null ) {
            // For example, Locale en_US gives "en-us"; the store is written only when this
            // differs, ignoring case, from the held value. _data itself is not changed.
            String localString = locale.toString().replace('_', '-').toLowerCase();
            if ( (_data.getLocale() == null) || (!localString.equalsIgnoreCase(_data.getLocale())) ) {
                _dao.updateLocale(_data.getMemberId(), localString);
            }
        }
    }

    /**
     * Reloads the stored record by member id and copies in only a non-empty display name and
     * email; the held profile is replaced and closed afterwards.
     */
    public void updateProfile(MemberProfile mp) throws OpenActivitiesException {
        _data = _dao.getMemberProfile(mp.getMemberId());
        if (_data == null) {
            throw new OpenActivitiesException(_resources.getString("err.profileid.notexist", mp.getMemberId()));
        }
        
        String tmpStr = null;
        Boolean tmpBln = null;
        if ((tmpStr = mp.getDisplayName()) != null && 0 != tmpStr.length())
            _data.setDisplayName(tmpStr);
        
        if ((tmpStr = mp.getEmail()) != null && 0 != tmpStr.length())
            _data.setEmail(tmpStr);

        // Protect the member
        _data.setDynamicMember(false);
        
        _dao.update(_data);
        close();
    }

    /**
     * Preconditions: both profiles and both external ids non-null, and both member ids and
     * external ids equal. Only a dynamic local record that differs from the server profile is
     * rewritten, and it stays dynamic. Otherwise, only the last login is updated when requested.
     */
    public void updateProfile(MemberProfile conMp, MemberProfile dbMp, boolean updateLogin) throws OpenActivitiesException {
        if (null == conMp || null == dbMp || null == conMp.getExId() || null == dbMp.getExId())
            throw new OpenActivitiesException(_rbh.getString("err.cant.update.null.profile"));
        if (!conMp.getMemberId().equals(dbMp.getMemberId()))
            throw new OpenActivitiesException(_rbh.getString("err.cant.update.non.matching.profiles", new Object[]{conMp.getMemberId(), dbMp.getMemberId()}));
        if (!conMp.getExId().equals(dbMp.getExId()))
            throw new OpenActivitiesException(_rbh.getString("err.cant.update.non.matching.profiles", new Object[]{conMp.getExId(), dbMp.getExId()}));
        
        // Only update the record if the member is dynamically added
        if (dbMp.isDynamicMember() && !conMp.equals(dbMp, false)) {
            conMp.setExId(dbMp.getExId());
            conMp.setMemberId(dbMp.getMemberId());
            // Keeps the stored flag so the record stays eligible for later refreshes.
            conMp.setDynamicMember(dbMp.isDynamicMember());
            Date now = new Date(System.currentTimeMillis());
            // Updated and, when requested, last login share the same timestamp.
            conMp.setUpdated(now);
            if (updateLogin) {
                conMp.setLastLogin(now);
                // Only this store call writes the last login along with the other fields.
                _dao.updateIncludeLastLogin(conMp);
            }
            else {
                _dao.update(conMp);
            }
            String err = _rbh.getString("info.updated.member.profile", conMp.getExId(), conMp.getEmail());
            LogUtil.getLogger().logp(Level.INFO, "MemberProfileBo", "updateProfile", err);
        }
        else if (updateLogin) {
            conMp.setLastLogin( new Date(System.currentTimeMillis()) );
            updateLastLogin(conMp.getMemberId(), conMp.getLastLogin());
        }
    }

    /**
     * Rejects the new profile if any stored record already has its member id, then its external
     * id, then its email; the message names the first value that clashes. The profile is inserted
     * as given, dynamic flag included, and _data, used here as scratch, is left null before close.
     */
    public void createProfile(MemberProfile mp) throws OpenActivitiesException {
        String profileId = mp.getMemberId();
        _data = _dao.getMemberProfile(profileId);
        if (_data != null) {
            throw new OpenActivitiesException(_resources.getString("err.profileid.exists", mp.getMemberId()));
        }
        _data = _dao.getMemberProfileByExId(mp.getExId());
        if (_data != null) {
            throw new OpenActivitiesException(_resources.getString("err.profileid.exists", mp.getExId()));
        }
        _data = _dao.getMemberProfileByEmail(mp.getEmail());
        if (_data != null) {
            throw new OpenActivitiesException(_resources.getString("err.profileid.exists", mp.getEmail()));
        }
        _dao.insert(mp);
        
        close();
    }

    public void deleteProfile(MemberProfile mp) throws OpenActivitiesException {
        // A missing record fails with err.profileid.notexist; otherwise it is purged by its id and
        // the object is closed.
        _data = _dao.getMemberProfile(mp.getMemberId());
        if (_data == null) {
            throw new OpenActivitiesException(_resources.getString("err.profileid.notexist", mp.getMemberId()));
        }
        
        _dao.purge(_data.getMemberId());
        close();
    }

    /**
     * These read methods go straight to the store and do not change the held profile.
     */
    public MemberProfile readProfileById(String profileId) {
        return _dao.getMemberProfile(profileId);
    }

    public MemberProfile readProfileByMail(String mailId) {
        return _dao.getMemberProfileByEmail(mailId);
    }

    public MemberProfile[] readProfilesByName(String name, int queryType) {
        return _dao.getMemberProfilesByName(name, queryType);
    }

    //Composites
    
    public int getTotalMembers() throws OpenActivitiesException {
        return getDaoFactory().getMemberProfileDao().countMembers();
    }
    
    public int getDistinctOwners() throws OpenActivitiesException {
        return getDaoFactory().getMemberProfileDao().countDistinctOwners();
    }

    /**
     * Affects only the not-found warning in openByName.
     */
    public void setLogError(boolean doLog) {
        _doLogError = doLog;
    }
    
    private boolean isLogError() {
        return _doLogError;
    }

}
