-- Configuration of Debian's prosody, the XMPP server of the family chat (started from the project root, see README).
run_as_root = true
data_path = "/tmp/location-prosody"
pidfile = "prosody.pid"
log = { info = "/tmp/location-prosody/prosody.log" }
certificates = "/etc/prosody/certs"
modules_enabled = { "roster", "saslauth", "disco", "posix" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
-- pictures and videos travel inside the message body
c2s_stanza_size_limit = 16 * 1024 * 1024
VirtualHost "127.0.0.1"
Component "conference.127.0.0.1" "muc"
	-- the app joins its family's room without configuring it: a new room must be open to the others at once
	muc_room_locking = false
