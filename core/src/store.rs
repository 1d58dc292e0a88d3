//! The SQLite store, i18n and feature flags behind DrasalorCore.
use crate::ffi::{Ffi, R, E};
use rusqlite::{params, Connection, OptionalExtension, ToSql};
use serde::{de::DeserializeOwned, Deserialize, Serialize};
use serde_json::{Map, Value};
use std::collections::BTreeMap;
use std::sync::Mutex;

/// A record: serde with camelCase fields (missing ones take defaults), Ffi field by field.
macro_rules! record { ($name:ident { $($f:ident: $t:ty),* $(,)? }) => {
    #[derive(Serialize, Deserialize, Clone, Default, Debug, PartialEq)]
    #[serde(rename_all = "camelCase", default)]
    pub struct $name { $(pub $f: $t),* }
    impl Ffi for $name {
        fn put(&self, b: &mut Vec<u8>) { $(self.$f.put(b);)* }
        fn get(r: &mut &[u8]) -> R<Self> { Ok($name { $($f: Ffi::get(r)?),* }) }
    }
} }
record!(CoreFileRef { id: String, unique_id: String, mime: String, size_bytes: u64, w: Option<u32>, h: Option<u32>,
    duration_ms: Option<u32>, filename: Option<String>, local: bool });
record!(CoreAccount { username: String, display_name: String, kind: String, avatar: Option<CoreFileRef>,
    parent_username: Option<String>, template: Option<String>, language: Option<String>, verified: bool });
record!(CoreMessage { id: String, conversation_id: String, sender: CoreAccount, content: String, created_at_ms: i64,
    created_at_us: i64, finalized_at_ms: Option<i64>, client_msg_id: Option<String>, thread_root_id: Option<String>,
    channel_id: Option<String>, payload: Option<String> });
record!(CoreConversation { id: String, kind: String, title: Option<String>, participants: Vec<CoreAccount>,
    updated_at_ms: i64, unread_count: u32, last_message: Option<CoreMessage>, unread_mention: bool, is_forum: bool,
    forum_member_channels: bool, member_add_members: bool, member_edit_info: bool, member_add_bots: bool,
    channel_unread: u32, channel_unread_mention: bool, channel_muted_unread: u32, latest_message: Option<CoreMessage>,
    latest_channel_id: Option<String>, latest_channel_name: Option<String>, latest_channel_icon: Option<String> });
record!(CoreChannel { id: String, conversation_id: String, name: String, order: i32, icon: Option<String>,
    unread_count: u32, closed: bool, pinned: bool, archived: bool, created_by: Option<String>, activity_at_ms: i64 });
record!(CoreConvApp { app_id: String, order: i32, entry_json: String });

pub fn js<T: Serialize>(v: &T) -> String { serde_json::to_string(v).unwrap() }
pub fn pj<T: DeserializeOwned>(s: &str) -> R<T> { Ok(serde_json::from_str(s)?) }

const SCHEMA: &str = "
CREATE TABLE IF NOT EXISTS messages(id TEXT PRIMARY KEY, conv TEXT NOT NULL, client_msg_id TEXT,
  thread_root_id TEXT, created_at_us INTEGER NOT NULL, json TEXT NOT NULL);
CREATE INDEX IF NOT EXISTS messages_conv ON messages(conv, created_at_us);
CREATE TABLE IF NOT EXISTS conversations(id TEXT PRIMARY KEY, updated_at_ms INTEGER NOT NULL, json TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS accounts(username TEXT PRIMARY KEY, json TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS lists(kind TEXT NOT NULL, conv TEXT NOT NULL, ord INTEGER NOT NULL, json TEXT NOT NULL);";

pub struct Core { db: Mutex<Connection>, lang: Mutex<Option<(String, Map<String, Value>)>> }

fn rows<T: DeserializeOwned>(db: &Connection, sql: &str, p: &[&dyn ToSql]) -> R<Vec<T>> {
    let mut st = db.prepare(sql)?;
    let v = st.query_map(p, |r| r.get::<_, String>(0))?.collect::<Result<Vec<_>, _>>()?;
    v.iter().map(|j| pj(j)).collect()
}
/// The latest stored account for a's username, if any.
fn account(db: &Connection, a: &mut CoreAccount) -> R<()> {
    if let Some(j) = db.query_row("SELECT json FROM accounts WHERE username=?1", [&a.username], |r| r.get::<_, String>(0)).optional()? {
        *a = pj(&j)?;
    }
    Ok(())
}
fn msgs(db: &Connection, sql: &str, p: &[&dyn ToSql]) -> R<Vec<CoreMessage>> {
    let mut v: Vec<CoreMessage> = rows(db, sql, p)?;
    for m in &mut v { account(db, &mut m.sender)? }
    Ok(v)
}
fn put_msg(db: &Connection, m: &CoreMessage) -> R<()> {
    if let Some(c) = &m.client_msg_id {
        db.execute("DELETE FROM messages WHERE client_msg_id=?1 AND id<>?2", params![c, m.id])?;
    }
    db.execute("INSERT OR REPLACE INTO messages(id, conv, client_msg_id, thread_root_id, created_at_us, json) VALUES(?1,?2,?3,?4,?5,?6)",
        params![m.id, m.conversation_id, m.client_msg_id, m.thread_root_id, m.created_at_us, js(m)])?;
    Ok(())
}
fn put_conv(db: &Connection, c: &CoreConversation) -> R<()> {
    db.execute("INSERT OR REPLACE INTO conversations(id, updated_at_ms, json) VALUES(?1,?2,?3)", params![c.id, c.updated_at_ms, js(c)])?;
    Ok(())
}
/// {name} placeholders filled from the args object.
fn fill(mut s: String, args: Option<&str>) -> R<String> {
    if let Some(a) = args {
        if let Some(m) = pj::<Value>(a)?.as_object() {
            for (k, v) in m {
                s = s.replace(&format!("{{{k}}}"), &match v { Value::String(x) => x.clone(), x => x.to_string() });
            }
        }
    }
    Ok(s)
}
/// Response body of a 2xx answer; other answers fail with their status and body.
pub fn http(res: Result<ureq::Response, ureq::Error>) -> R<String> {
    match res {
        Ok(r) => Ok(r.into_string()?),
        Err(ureq::Error::Status(c, r)) => Err(E(format!("HTTP {c}: {}", r.into_string().unwrap_or_default()))),
        Err(e) => Err(e.into()),
    }
}

impl Core {
    pub fn open(path: &str) -> R<Core> {
        let db = Connection::open(path)?;
        db.execute_batch(SCHEMA)?;
        Ok(Core { db: Mutex::new(db), lang: Mutex::new(None) })
    }
    fn db(&self) -> std::sync::MutexGuard<'_, Connection> { self.db.lock().unwrap() }
    pub fn get(&self, k: &str) -> R<Option<String>> {
        Ok(self.db().query_row("SELECT v FROM kv WHERE k=?1", [k], |r| r.get(0)).optional()?)
    }
    pub fn set(&self, k: &str, v: Option<&str>) -> R<()> {
        match v {
            Some(v) => self.db().execute("INSERT OR REPLACE INTO kv(k, v) VALUES(?1,?2)", params![k, v])?,
            None => self.db().execute("DELETE FROM kv WHERE k=?1", [k])?,
        };
        Ok(())
    }

    // --- messages, conversations, accounts
    pub fn upsert_message(&self, mut m: CoreMessage) -> R<CoreMessage> {
        let db = self.db();
        put_msg(&db, &m)?;
        account(&db, &mut m.sender)?;
        Ok(m)
    }
    pub fn messages(&self, conv: &str) -> R<Vec<CoreMessage>> {
        msgs(&self.db(), "SELECT json FROM messages WHERE conv=?1 ORDER BY created_at_us, id", &[&conv])
    }
    pub fn thread(&self, conv: &str, root: &str) -> R<Vec<CoreMessage>> {
        msgs(&self.db(), "SELECT json FROM messages WHERE conv=?1 AND (id=?2 OR thread_root_id=?2) ORDER BY created_at_us, id", &[&conv, &root])
    }
    pub fn replace_messages(&self, conv: &str, list: Vec<CoreMessage>) -> R<()> {
        let db = self.db();
        let tx = db.unchecked_transaction()?;
        tx.execute("DELETE FROM messages WHERE conv=?1", [conv])?;
        for m in &list { put_msg(&tx, m)? }
        Ok(tx.commit()?)
    }
    pub fn delete_messages(&self, conv: &str, ids: Vec<String>) -> R<()> {
        let db = self.db();
        for id in ids { db.execute("DELETE FROM messages WHERE conv=?1 AND id=?2", [conv, &id])?; }
        Ok(())
    }
    pub fn upsert_conversation(&self, c: CoreConversation) -> R<()> { put_conv(&self.db(), &c) }
    pub fn replace_conversations(&self, list: Vec<CoreConversation>) -> R<()> {
        let db = self.db();
        let tx = db.unchecked_transaction()?;
        tx.execute("DELETE FROM conversations", [])?;
        for c in &list { put_conv(&tx, c)? }
        Ok(tx.commit()?)
    }
    pub fn conversations(&self) -> R<Vec<CoreConversation>> {
        let db = self.db();
        let mut v: Vec<CoreConversation> = rows(&db, "SELECT json FROM conversations ORDER BY updated_at_ms DESC, id", &[])?;
        for c in &mut v {
            for a in &mut c.participants { account(&db, a)? }
            for m in c.last_message.iter_mut().chain(c.latest_message.iter_mut()) { account(&db, &mut m.sender)? }
        }
        Ok(v)
    }
    pub fn upsert_account(&self, a: CoreAccount) -> R<()> {
        self.db().execute("INSERT OR REPLACE INTO accounts(username, json) VALUES(?1,?2)", params![a.username, js(&a)])?;
        Ok(())
    }

    // --- channel cache and conversation apps ("channels" / "apps" lists, kept in order)
    pub fn save_list<T: Serialize>(&self, kind: &str, conv: &str, list: &[T], ord: impl Fn(&T) -> i32) -> R<()> {
        let db = self.db();
        let tx = db.unchecked_transaction()?;
        tx.execute("DELETE FROM lists WHERE kind=?1 AND conv=?2", [kind, conv])?;
        for x in list {
            tx.execute("INSERT INTO lists(kind, conv, ord, json) VALUES(?1,?2,?3,?4)", params![kind, conv, ord(x), js(x)])?;
        }
        Ok(tx.commit()?)
    }
    pub fn load_list<T: DeserializeOwned>(&self, kind: &str, conv: &str) -> R<Vec<T>> {
        rows(&self.db(), "SELECT json FROM lists WHERE kind=?1 AND conv=?2 ORDER BY ord, rowid", &[&kind, &conv])
    }

    // --- i18n: the pack is a JSON object, key -> text or key -> {"one": .., "other": ..}
    pub fn set_language(&self, base: &str, token: &str, code: &str) -> R<()> {
        let url = format!("{}/i18n/{}", base.trim_end_matches('/'), code);
        let body = http(ureq::get(&url).set("Authorization", &format!("Bearer {token}")).call())?;
        let pack: Map<String, Value> = pj(&body)?;
        self.set("lang", Some(code))?;
        self.set("langpack", Some(&body))?;
        *self.lang.lock().unwrap() = Some((code.into(), pack));
        Ok(())
    }
    pub fn load_cached_language(&self) -> R<()> {
        if let (Some(code), Some(pack)) = (self.get("lang")?, self.get("langpack")?) {
            *self.lang.lock().unwrap() = Some((code, pj(&pack)?));
        }
        Ok(())
    }
    pub fn active_language(&self) -> String { self.lang.lock().unwrap().as_ref().map_or(String::new(), |l| l.0.clone()) }
    pub fn active_langpack_json(&self) -> String { self.lang.lock().unwrap().as_ref().map_or("{}".into(), |l| js(&l.1)) }
    pub fn langpack_loaded(&self) -> bool { self.lang.lock().unwrap().is_some() }
    fn entry(&self, key: &str) -> Option<Value> { self.lang.lock().unwrap().as_ref().and_then(|l| l.1.get(key).cloned()) }
    pub fn t(&self, key: &str, args: Option<String>) -> R<String> {
        let text = match self.entry(key) { Some(Value::String(s)) => s, _ => key.into() };
        fill(text, args.as_deref())
    }
    pub fn plural(&self, key: &str, n: f64, args: Option<String>) -> R<String> {
        let form = if n == 1.0 { "one" } else { "other" };
        let text = match self.entry(key) {
            Some(Value::Object(o)) => o.get(form).or(o.get("other")).and_then(Value::as_str).unwrap_or(key).to_string(),
            Some(Value::String(s)) => s,
            _ => key.into(),
        };
        let count = if n.fract() == 0.0 { format!("{}", n as i64) } else { n.to_string() };
        fill(text.replace("{count}", &count), args.as_deref())
    }

    // --- feature flags: server state {"flag": bool, ..}; overrides count in dev mode only
    fn bools(&self, k: &str) -> R<BTreeMap<String, bool>> { self.get(k)?.map_or(Ok(BTreeMap::new()), |s| pj(&s)) }
    pub fn flags_ingest(&self, state: &str) -> R<String> {
        let m: BTreeMap<String, bool> = pj(state)?;
        self.set("flags.state", Some(&js(&m)))?;
        Ok(js(&self.flags_resolved()?))
    }
    pub fn flags_registry(&self) -> R<String> { Ok(js(&self.bools("flags.state")?.keys().collect::<Vec<_>>())) }
    pub fn flags_set_override(&self, key: &str, v: Option<bool>) -> R<String> {
        let mut o = self.bools("flags.overrides")?;
        match v { Some(b) => { o.insert(key.into(), b); } None => { o.remove(key); } }
        self.set("flags.overrides", Some(&js(&o)))?;
        Ok(js(&o))
    }
    pub fn flags_overrides(&self) -> R<String> { Ok(js(&self.bools("flags.overrides")?)) }
    pub fn set_flags_dev(&self, dev: bool) -> R<()> { self.set("flags.dev", Some(if dev { "1" } else { "0" })) }
    pub fn flags_resolved(&self) -> R<BTreeMap<String, bool>> {
        let mut m = self.bools("flags.state")?;
        if self.get("flags.dev")?.as_deref() == Some("1") {
            for (k, v) in self.bools("flags.overrides")? { if let Some(x) = m.get_mut(&k) { *x = v } }
        }
        Ok(m)
    }
    pub fn flags_enabled(&self, key: &str) -> R<bool> { Ok(self.flags_resolved()?.get(key) == Some(&true)) }
}
