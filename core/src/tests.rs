use crate::ffi::{lift, low};
use crate::room::Room;
use crate::store::*;

#[test]
fn store_messages_threads_accounts_flags() {
    let db_path = std::env::temp_dir().join(format!("core-test-{}.db", std::process::id()));
    let _ = std::fs::remove_file(&db_path);
    let c = Core::open(db_path.to_str().unwrap()).unwrap();
    let msg = |id: &str, us, root: Option<&str>, cid: Option<&str>| CoreMessage { id: id.into(), conversation_id: "c".into(),
        sender: CoreAccount { username: "ann".into(), ..Default::default() }, created_at_us: us,
        thread_root_id: root.map(Into::into), client_msg_id: cid.map(Into::into), ..Default::default() };
    c.upsert_message(msg("tmp", 3, Some("r"), Some("x"))).unwrap();
    c.upsert_message(msg("r", 1, None, None)).unwrap();
    c.upsert_message(msg("b", 2, None, None)).unwrap();
    c.upsert_message(msg("m2", 3, Some("r"), Some("x"))).unwrap();
    c.upsert_account(CoreAccount { username: "ann".into(), display_name: "Ann".into(), ..Default::default() }).unwrap();
    let ids = |v: Vec<CoreMessage>| v.into_iter().map(|m| m.id).collect::<Vec<_>>();
    assert_eq!(ids(c.messages("c").unwrap()), ["r", "b", "m2"]);
    let th = c.thread("c", "r").unwrap();
    assert_eq!(th[1].sender.display_name, "Ann");
    assert_eq!(ids(th), ["r", "m2"]);
    let m: Vec<CoreMessage> = lift(low(&c.messages("c").unwrap())).unwrap();
    assert_eq!(m, c.messages("c").unwrap());
    c.flags_ingest(r#"{"a":true,"b":false}"#).unwrap();
    c.flags_set_override("b", Some(true)).unwrap();
    assert!(!c.flags_enabled("b").unwrap());
    c.set_flags_dev(true).unwrap();
    assert!(c.flags_enabled("b").unwrap() && !c.flags_enabled("zz").unwrap());
    let _ = std::fs::remove_file(&db_path);
}

#[test]
fn rooms_converge() {
    let (a, b) = (Room::open(None, "aa".into()).unwrap(), Room::open(None, "bb".into()).unwrap());
    let (ca, cb) = (a.put("k".into(), "1").unwrap(), b.put("k".into(), "2").unwrap());
    let (ia, ib) = (a.increment_counter("n".into(), 2), b.increment_counter("n".into(), 3));
    for ch in [&cb, &ib] { b.apply_remote(ch).unwrap(); a.apply_remote(ch).unwrap(); }
    for ch in [&ca, &ia] { b.apply_remote(ch).unwrap(); }
    assert!(!b.apply_remote(&ib).unwrap());
    assert_eq!(a.snapshot_json(), b.snapshot_json());
    assert_eq!(b.snapshot_json(), r#"{"k":2,"n":5}"#);
    assert_eq!(Room::open(Some(b.snapshot()), "bb".into()).unwrap().snapshot_json(), b.snapshot_json());
}
