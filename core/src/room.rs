//! Live room: a CRDT map shared by peers. Registers are last-writer-wins by (lamport, actor),
//! counters sum every increment; each change is applied once, identified by (actor, lamport).
use crate::ffi::R;
use crate::store::{js, pj};
use serde::{Deserialize, Serialize};
use serde_json::{Map, Value};
use std::collections::{BTreeMap, BTreeSet};
use std::sync::Mutex;

/// A change as sent to peers: JSON, base64-encoded. op is "put" (value) or "inc" (by).
#[derive(Serialize, Deserialize)]
struct Change { actor: String, lamport: u64, key: String, op: String, #[serde(default)] value: Value, #[serde(default)] by: i64 }

/// Snapshot bytes are this state as JSON.
#[derive(Serialize, Deserialize, Default)]
struct State { lamport: u64, regs: BTreeMap<String, (u64, String, Value)>, counters: BTreeMap<String, i64>, seen: BTreeSet<(String, u64)> }

impl State {
    fn apply(&mut self, c: Change) -> bool {
        if !self.seen.insert((c.actor.clone(), c.lamport)) { return false }
        self.lamport = self.lamport.max(c.lamport);
        if c.op == "inc" {
            *self.counters.entry(c.key).or_default() += c.by;
            return c.by != 0;
        }
        match self.regs.get(&c.key) {
            Some((l, a, _)) if (*l, a) >= (c.lamport, &c.actor) => false,
            _ => { self.regs.insert(c.key, (c.lamport, c.actor, c.value)); true }
        }
    }
}

pub struct Room { actor: String, st: Mutex<State> }
impl Room {
    pub fn open(snapshot: Option<Vec<u8>>, actor: String) -> R<Room> {
        let st = match snapshot { Some(b) => serde_json::from_slice(&b)?, None => State::default() };
        Ok(Room { actor, st: Mutex::new(st) })
    }
    fn local(&self, key: String, op: &str, value: Value, by: i64) -> String {
        let mut st = self.st.lock().unwrap();
        let c = Change { actor: self.actor.clone(), lamport: st.lamport + 1, key, op: op.into(), value, by };
        let out = base64::encode(js(&c));
        st.apply(c);
        out
    }
    pub fn put(&self, key: String, json: &str) -> R<String> { Ok(self.local(key, "put", pj(json)?, 0)) }
    pub fn increment_counter(&self, key: String, by: i64) -> String { self.local(key, "inc", Value::Null, by) }
    pub fn apply_remote(&self, b64: &str) -> R<bool> {
        let c: Change = serde_json::from_slice(&base64::decode(b64.trim())?)?;
        Ok(self.st.lock().unwrap().apply(c))
    }
    pub fn counter_value(&self, key: &str) -> i64 { self.st.lock().unwrap().counters.get(key).copied().unwrap_or(0) }
    pub fn snapshot(&self) -> Vec<u8> { serde_json::to_vec(&*self.st.lock().unwrap()).unwrap() }
    pub fn snapshot_json(&self) -> String {
        let st = self.st.lock().unwrap();
        let mut m: Map<String, Value> = st.regs.iter().map(|(k, v)| (k.clone(), v.2.clone())).collect();
        m.extend(st.counters.iter().map(|(k, v)| (k.clone(), Value::from(*v))));
        js(&m)
    }
}
