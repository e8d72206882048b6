/*
 * Holds one constant text that a user pastes into an assistant chat so the assistant guides them
 * through creating a Cloudflare account and deploying a Worker backed by a D1 database. The
 * embedded Worker script is the server side of the message exchange. Its /api/messages responses
 * carry id, sender, role, text, mentions and createdAt, the same fields as SpaceMessage. The app
 * needs only the resulting workers.dev URL. The text ends by telling the assistant to check
 * /api/health before giving that URL back. In the script, a DELETE without an id removes every
 * message in the room.
 */
package com.evvitec.container

/**
 * Prompt siap-tempel yang memandu pengguna bikin akun Cloudflare sendiri lalu deploy Worker
 * multix-space (D1 multix-space-db, binding DB) dengan kode Worker yang disertakan persis.
 */
object SpacePrompt {

    /**
     * The Worker code sits inside a Kotlin raw string, so backslashes such as the \s in the Bearer
     * regex reach the script unchanged. A dollar sign followed by a name or brace would become a
     * template and stop this being a const. In the script, the first request to a room claims it
     * by storing the SHA-256 of the bearer token, or of 'no-token'. Later requests get 403 unless
     * their hash matches. GET returns messages with an id above after, in ascending order, with
     * the limit capped at 100 (limit=500 gives 100). POST cuts text to 8000 characters and maps
     * any role except agent to user.
     */
    const val LENGKAP: String = """Halo Muse, pandu aku pelan-pelan bikin akun Cloudflare gratis sendiri, lalu deploy Worker bernama multix-space dengan database D1 multix-space-db binding DB, supaya aku dapat URL workers.dev buat ditempel di aplikasi Multix. Aku yang login dan isi password sendiri, kamu pandu satu langkah sekali jalan pakai screenshot. Jangan minta password, token, atau kode verifikasi lewat chat.

Kode Worker-nya WAJIB persis seperti di bawah ini, jangan diganti, jangan dikarang ulang, karena aplikasi Multix hanya nyambung ke endpoint /api/health dan /api/messages ini:

```js
async function sha256(text) {
  const buf = await crypto.subtle.digest('SHA-256', new TextEncoder().encode(text));
  return [...new Uint8Array(buf)].map(b => b.toString(16).padStart(2, '0')).join('');
}
function json(data, status = 200) {
  return new Response(JSON.stringify(data), { status, headers: { 'Content-Type': 'application/json' } });
}
export default {
  async fetch(request, env) {
    const url = new URL(request.url);
    await env.DB.prepare(`CREATE TABLE IF NOT EXISTS rooms (name TEXT PRIMARY KEY, token_hash TEXT)`) .run();
    await env.DB.prepare(`CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, room TEXT, sender TEXT, role TEXT, text TEXT, mentions TEXT, created_at INTEGER)`) .run();
    const auth = (request.headers.get('Authorization') || '').replace(/^Bearer\s+/i, '');
    async function checkRoom(room) {
      if (!room) return false;
      const hash = await sha256(auth || 'no-token');
      const row = await env.DB.prepare('SELECT token_hash FROM rooms WHERE name = ?').bind(room).first();
      if (!row) {
        await env.DB.prepare('INSERT INTO rooms (name, token_hash) VALUES (?, ?)').bind(room, hash).run();
        return true;
      }
      return row.token_hash === hash;
    }
    if (url.pathname === '/api/health') {
      const room = url.searchParams.get('room') || 'main';
      if (!(await checkRoom(room))) return json({ ok: false, error: 'Token ruangan salah' }, 403);
      return json({ ok: true, room });
    }
    if (url.pathname === '/api/messages' && request.method === 'GET') {
      const room = url.searchParams.get('room') || 'main';
      if (!(await checkRoom(room))) return json({ error: 'Token ruangan salah' }, 403);
      const after = parseInt(url.searchParams.get('after') || '0', 10) || 0;
      const limit = Math.min(parseInt(url.searchParams.get('limit') || '100', 10) || 100, 100);
      const { results } = await env.DB.prepare(
        'SELECT id, sender, role, text, mentions, created_at FROM messages WHERE room = ? AND id > ? ORDER BY id ASC LIMIT ?'
      ).bind(room, after, limit).all();
      return json({ messages: results.map(m => ({ id: m.id, sender: m.sender, role: m.role, text: m.text, mentions: JSON.parse(m.mentions || '[]'), createdAt: m.created_at })) });
    }
    if (url.pathname === '/api/messages' && request.method === 'POST') {
      const body = await request.json().catch(() => null);
      if (!body || !body.room || !body.text) return json({ error: 'room dan text wajib diisi' }, 400);
      if (!(await checkRoom(body.room))) return json({ error: 'Token ruangan salah' }, 403);
      const now = Date.now();
      const res = await env.DB.prepare(
        'INSERT INTO messages (room, sender, role, text, mentions, created_at) VALUES (?, ?, ?, ?, ?, ?)'
      ).bind(body.room, body.sender || 'Anda', body.role === 'agent' ? 'agent' : 'user', String(body.text).slice(0, 8000), JSON.stringify(body.mentions || []), now).run();
      return json({ message: { id: res.meta.last_row_id, sender: body.sender || 'Anda', role: body.role === 'agent' ? 'agent' : 'user', text: String(body.text).slice(0, 8000), mentions: body.mentions || [], createdAt: now } });
    }
    if (url.pathname === '/api/messages' && request.method === 'DELETE') {
      const room = url.searchParams.get('room') || 'main';
      if (!(await checkRoom(room))) return json({ error: 'Token ruangan salah' }, 403);
      const id = url.searchParams.get('id');
      if (id) await env.DB.prepare('DELETE FROM messages WHERE room = ? AND id = ?').bind(room, parseInt(id, 10)).run();
      else await env.DB.prepare('DELETE FROM messages WHERE room = ?').bind(room).run();
      return json({ ok: true });
    }
    return json({ ok: true, service: 'multix-space' });
  }
};
```

Sesudah deploy, tes dulu URL-nya: buka https://multix-space.<subdomain-kamu>.workers.dev/api/health?room=test dan pastikan jawabannya {"ok":true,"room":"test"}. Kalau belum begitu, betulkan dulu, jangan berhenti cuma karena URL-nya sudah dapat. Kalau sudah benar, kasih aku URL Worker-nya saja buat aku tempel di halaman Muse Space di aplikasi Multix.
"""
}
